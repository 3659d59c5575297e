/*
 * Wraps composable content in MaterialTheme with one fixed dark colour scheme built from the
 * palette constants. Every Material component inside that content takes its colours from this
 * scheme.
 */
package com.example.radar.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the darkColorScheme defaults. onPrimary uses the background colour so
 * that text on the bright green accent stays dark.
 */
private val DarkColorScheme = darkColorScheme(
    primary = NeonEmerald,
    primaryContainer = NeonEmeraldDark,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceElevated,
    onPrimary = DarkBackground,
    onPrimaryContainer = TextPrimary,
    secondary = TextSecondary,
    onSecondary = TextPrimary,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    outline = DarkSurfaceBorder
)

// The dark scheme is always applied; darkTheme does not switch schemes.
@Composable
fun RadarCockpitTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
