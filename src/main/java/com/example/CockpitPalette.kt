/*
 * Groups the Compose colors and the one border width that themed screens draw with; isNight tells
 * whether this set is the night variant.
 */
package com.example

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Each signal color has a matching Tint field, which gives a strong and a softer shade of success,
 * warning and danger.
 */
data class CockpitPalette(
    val isNight: Boolean,
    
    // === Backgrounds layers ===
    val background: Color,
    val surface: Color,
    val cardSurface: Color,
    val border: Color,
    val borderWidth: Dp,
    
    // === Typography Colors ===
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    
    // === Tactical Signal Semantic Colors ===
    val emerald: Color, // Green / Success
    val emeraldTint: Color,
    val amber: Color, // Yellow / Warning
    val amberTint: Color,
    val danger: Color, // Red / Danger
    val dangerTint: Color,
    
    // === Specific tags / Details ===
    val pixTeal: Color,
    val uberBadgeBg: Color,
    val uberBadgeFg: Color,
    val toggleOfflineBg: Color
)
