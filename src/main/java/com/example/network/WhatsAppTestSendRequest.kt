/*
 * Body of a WhatsApp test message; no caller builds one yet.
 */
package com.example.network

class WhatsAppTestSendRequest
