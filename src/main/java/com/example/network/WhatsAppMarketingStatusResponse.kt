/*
 * WhatsApp marketing status; no caller reads a field of it yet.
 */
package com.example.network

class WhatsAppMarketingStatusResponse
