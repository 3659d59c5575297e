/*
 * Immutable snapshot of license status whose defaults describe an unknown, inactive license with
 * no sync yet.
 */
package com.example.network

/**
 * fallbackErrorMessage is the only nullable field, and the expiry dates stay plain strings.
 */
data class LicenseStatusState(
    val customerId: String = "cus_pilot_sp_01",
    val subscriptionStatus: String = "UNKNOWN",
    val isLicenseActive: Boolean = false,
    val planType: String = "PLANO_SEMANAL_PIX",
    val activationKey: String = "",
    val expiresAt: String = "",
    val remainingDays: Int = 0,
    val isLoading: Boolean = false,
    val fallbackErrorMessage: String? = null,
    val lastSyncedAt: Long = 0,
    val isFallbackMode: Boolean = false
)
