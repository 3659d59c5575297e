/*
 * Reply of the Pix recovery trigger; its caller reads only the HTTP status.
 */
package com.example.network

class TriggerRecoveryResponse
