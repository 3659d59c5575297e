/*
 * Enumerates UX tracking event groups, pairing each with a readable label and an emoji for
 * display.
 */
package com.example

/**
 * Categorias de eventos de UX tracking
 */
enum class AnalyticsCategory(val label: String, val emoji: String) {
    CONVERSION("Conversão de Assinatura", "👑"),
    PREMIUM_USAGE("Uso de Recursos Pro", "⚡"),
    RETENTION("Retenção e Engajamento", "📈"),
    RADAR_DISPATCH("Radar e Despacho", "🎯"),
    /**
     * The emoji is written as Unicode escapes instead of a literal character, and yields the same
     * string at runtime.
     */
    SAFETY("Segurança e Trânsito", "\uD83D\uDEE1\uFE0F"),
    NAVIGATION("Navegação de Telas", "📱")
}
