/*
 * Four congestion levels, mildest first, each pairing a label and emoji with a color held as a raw
 * Long and a penaltyRatio rising from 1.0 to 1.85.
 */
package com.example

enum class TrafficCongestionLevel(val label: String, val iconEmoji: String, val colorHex: Long, val penaltyRatio: Double) {
    CLEAR_SPEEDWAY("Trânsito Livre / Corredor Rápido", "🟢", 0xFF10B981L, 1.0),
    MODERATE_BUSY("Trânsito Moderado (+15% a +30%)", "🟡", 0xFFF59E0BL, 1.25),
    HEAVY_SLOWDOWN("Congestionamento Pesado (+35% a +60%)", "🟠", 0xFFF97316L, 1.50),
    SEVERE_GRIDLOCK("Gargalo Crítico / Travamento (+60%+)", "🔴", 0xFFEF4444L, 1.85)
}
