/*
 * Immutable contact record whose id defaults to a fresh random UUID string for each instance.
 */
package com.example

import java.util.UUID

data class EmergencyContact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String,
    val relationship: String = "Confiança",
    val isWhatsAppEnabled: Boolean = true,
    val isSmsEnabled: Boolean = true
)
