/*
 * Names five corridor classes by maximum angle between routes, each with a display label, an upper
 * bound in degrees and a badge color.
 */
package com.example

/**
 * Classifica a aderência angular de corredores urbanos.
 */
enum class AngularCorridorType(
    val label: String,
    val maxAngleDeg: Float,
    val badgeColorHex: Long
) {
    COLINEAR_HIGHWAY("Mesmo Eixo Viário (< 15°)", 15f, 0xFF10B981),
    PARALLEL_CORRIDOR("Corredor Paralelo (< 32°)", 32f, 0xFF06B6D4),
    ADJACENT_SECTOR("Setor Urbano Adjacente (< 50°)", 50f, 0xFFF59E0B),
    TRANSVERSAL_DIVERGENT("Transversal Divergente (< 70°)", 70f, 0xFFF97316),
    /**
     * Bounds rise 15, 32, 50, 70, 180; the 180° entry spans everything above 70°.
     */
    OPPOSITE_BACKTRACKING("Sentidos Opostos / Contra-Fluxo (> 70°)", 180f, 0xFFEF4444)
}
