/*
 * Phone mounting positions, each with a display label and amplitude multiplier.
 */
package com.example

enum class PhoneMountingProfile(val label: String, val amplitudeMultiplier: Float) {
    /**
     * Multipliers run from 0.70 to 1.0; only this one leaves amplitude unchanged.
     */
    HANDLEBAR_RIGID("Suporte Rígido no Guidão", 1.0f),
    HANDLEBAR_DAMPED("Suporte com Amortecedor de Vibração", 0.85f),
    POCKET_OR_JACKET("Bolso / Jaqueta", 0.90f),
    DESK_TEST("Bancada / Teste Manual", 0.70f)
}
