/*
 * Body of the Pix recovery trigger; it carries no field, so it is sent as {}.
 */
package com.example.network

class TriggerRecoveryRequest
