/*
 * Body of the WhatsApp auto-reply toggle; no caller builds one yet.
 */
package com.example.network

class WhatsAppToggleAutoReplyRequest
