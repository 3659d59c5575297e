/*
 * Reply to a WhatsApp test message; no caller reads a field of it yet.
 */
package com.example.network

class WhatsAppTestSendResponse
