/*
 * Fixed catalogue of plans carrying a display title, price text, billing label, paid flag and
 * numeric price; only FREE is unpaid.
 */
package com.example

enum class SubscriptionTier(
    val title: String,
    val priceFormatted: String,
    val billingCycle: String,
    val isPaid: Boolean,
    val priceValue: Double
) {
    /**
     * The price text is a literal, not built from priceValue, so both need editing together.
     */
    FREE(
        title = "Plano Free",
        priceFormatted = "R$ 0,00",
        billingCycle = "Gratuito com limites",
        isPaid = false,
        priceValue = 0.0
    ),
    PRO_WEEKLY(
        title = "Plano Semanal (Pix)",
        priceFormatted = "R$ 25,00",
        billingCycle = "/semana",
        isPaid = true,
        priceValue = 25.0
    ),
    PRO_MONTHLY(
        title = "Plano Pro Mensal",
        priceFormatted = "R$ 99,90",
        billingCycle = "/mês",
        isPaid = true,
        priceValue = 99.90
    ),
    /**
     * The label's monthly figure is 650 / 12 ≈ 54.17, truncated to 54,16.
     */
    PRO_ANNUAL(
        title = "Plano Pro Anual VIP",
        priceFormatted = "R$ 650,00",
        billingCycle = "/ano (R$ 54,16/mês)",
        isPaid = true,
        priceValue = 650.0
    )
}
