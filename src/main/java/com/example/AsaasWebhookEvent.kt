/*
 * Immutable record of one payment event's customer, plan, activation key and display status.
 */
package com.example

import java.util.UUID

/**
 * Without an explicit id, each construction draws a fresh random UUID, but copy() keeps the
 * existing one.
 */
data class AsaasWebhookEvent(
    val id: String = UUID.randomUUID().toString(),
    val eventType: String,
    val customerId: String,
    val customerName: String,
    val customerPhone: String,
    val paymentValue: Double,
    val planType: String,
    val timestampFormatted: String,
    val activationKey: String,
    val whatsappStatus: String = "Pendente",
    val statusColor: String = "#00FF88"
)
