/*
 * Lists the fixed traffic verdicts, each pairing display text, whether the offer counts as
 * approved, and a badge color.
 */
package com.example

/**
 * badgeColor values are 32-bit ARGB with a full 0xFF alpha byte, stored as Long.
 */
enum class JarvisTrafficAction(
    val actionText: String,
    val isApproved: Boolean,
    val badgeColorHex: Long
) {
    ACCEPT_OPTIMAL("ACEITAR (TRÁFEGO FLUIDO + CORREDOR ALINHADO)", true, 0xFF10B981),
    ACCEPT_CAUTION("ACEITAR COM ATENÇÃO (TRÁFEGO MODERADO)", true, 0xFF06B6D4),
    REJECT_TRAFFIC_CONGESTION("RECUSAR: GARGALO SEVERO NO GOOGLE ROTAS", false, 0xFFEF4444),
    REJECT_KITCHEN_DELAY("RECUSAR: RETENÇÃO EXCESSIVA NO BALCÃO", false, 0xFFF59E0B),
    REJECT_ANGULAR_DIVERGENCE("RECUSAR: CONTRA-FLUXO ANGULAR", false, 0xFFEC4899)
}
