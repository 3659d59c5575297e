/*
 * Defines the fixed ARGB palette used by the theme and screens: near-black surfaces, one green
 * accent, text greys, status colours and per-platform colours.
 */
package com.example.radar.ui.theme

import androidx.compose.ui.graphics.Color

// Background
val DarkBackground = Color(0xFF0A0A0F)
val DarkSurface = Color(0xFF111118)
val DarkSurfaceElevated = Color(0xFF181824)
val DarkSurfaceBorder = Color(0xFF222233)

// Accent
val NeonEmerald = Color(0xFF00FF88)
val NeonEmeraldDark = Color(0xFF00B35F)

// Text
val TextPrimary = Color(0xFFF0F0F5)
val TextSecondary = Color(0xFF8888A0)
val TextMuted = Color(0xFF555566)

// Service Status
val StatusOnline = Color(0xFF00FF88)
/**
 * StatusOnline above repeats the NeonEmerald value 0xFF00FF88, so changing the accent alone leaves
 * the online colour as it is.
 */
val StatusConnecting = Color(0xFFFFB800)
val StatusOffline = Color(0xFFFF4444)

// Platform Colors
val IFoodRed = Color(0xFFEA1D2C)
val RappiOrange = Color(0xFFFF441F)
val UberBlack = Color(0xFF1F1F1F)
val App99Yellow = Color(0xFFF7C200)
