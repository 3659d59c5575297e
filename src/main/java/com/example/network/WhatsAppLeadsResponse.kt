/*
 * WhatsApp lead list; no caller reads a field of it yet.
 */
package com.example.network

class WhatsAppLeadsResponse
