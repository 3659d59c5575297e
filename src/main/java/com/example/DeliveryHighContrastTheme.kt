/*
 * The cockpit's theme: MaterialTheme plus LocalCockpitPalette. Night is the OLED-black palette of
 * com.example.radar.ui.theme; day is a high-contrast light palette for direct sunlight.
 */
package com.example

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.radar.ui.theme.DarkBackground
import com.example.radar.ui.theme.DarkSurface
import com.example.radar.ui.theme.DarkSurfaceBorder
import com.example.radar.ui.theme.DarkSurfaceElevated
import com.example.radar.ui.theme.NeonEmerald
import com.example.radar.ui.theme.StatusConnecting
import com.example.radar.ui.theme.StatusOffline
import com.example.radar.ui.theme.TextMuted
import com.example.radar.ui.theme.TextPrimary
import com.example.radar.ui.theme.TextSecondary
import com.example.radar.ui.theme.UberBlack

/**
 * Night palette built from the radar theme's dark colours; each status colour also gets a tint at
 * 15% alpha, so tinted fills let the dark surface show through, and borders stay a thin 1 dp.
 */
val NightCockpitPalette = CockpitPalette(
    isNight = true,
    background = DarkBackground,
    surface = DarkSurface,
    cardSurface = DarkSurfaceElevated,
    border = DarkSurfaceBorder,
    borderWidth = 1.dp,
    textPrimary = TextPrimary,
    textSecondary = TextSecondary,
    textMuted = TextMuted,
    emerald = NeonEmerald,
    emeraldTint = NeonEmerald.copy(alpha = 0.15f),
    amber = StatusConnecting,
    amberTint = StatusConnecting.copy(alpha = 0.15f),
    danger = StatusOffline,
    dangerTint = StatusOffline.copy(alpha = 0.15f),
    pixTeal = Color(0xFF32BCAD),
    uberBadgeBg = Color.White,
    uberBadgeFg = UberBlack,
    toggleOfflineBg = Color(0xFF2A2A38)
)

/**
 * Day palette for sunlight: black text and 2 dp black borders on white, darker status colours, and
 * opaque pale tints in place of the night palette's translucent ones.
 */
val DayHighContrastPalette = CockpitPalette(
    isNight = false,
    background = Color.White,
    surface = Color(0xFFF4F4F6),
    cardSurface = Color.White,
    border = Color.Black,
    borderWidth = 2.dp,
    textPrimary = Color.Black,
    textSecondary = Color(0xFF2B2B33),
    textMuted = Color(0xFF4A4A55),
    emerald = Color(0xFF006B3C),
    emeraldTint = Color(0xFFD6F5E3),
    amber = Color(0xFF8A5A00),
    amberTint = Color(0xFFFFF0CC),
    danger = Color(0xFFB00020),
    dangerTint = Color(0xFFFFDADF),
    pixTeal = Color(0xFF00695C),
    uberBadgeBg = UberBlack,
    uberBadgeFg = Color.White,
    toggleOfflineBg = Color(0xFFDDDDE3)
)

/**
 * The default is the night palette, so a composable read outside DeliveryHighContrastTheme still
 * gets night colours; being static, a change of the provided palette recomposes the whole themed
 * content instead of tracking each reader.
 */
val LocalCockpitPalette = staticCompositionLocalOf { NightCockpitPalette }

/**
 * Wraps the content in both the cockpit palette and a matching Material colour scheme.
 */
@Composable
fun DeliveryHighContrastTheme(
    highContrast: Boolean,
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    // The day palette is chosen only when highContrast is true and darkTheme is false:
    // highContrast=true with darkTheme=true gives night, and highContrast=false gives night
    // whatever darkTheme is.
    val palette = if (darkTheme || !highContrast) NightCockpitPalette else DayHighContrastPalette
    // Material's own night or day scheme, with the palette's roles laid over it
    val colorScheme = (if (palette.isNight) darkColorScheme() else lightColorScheme()).copy(
        primary = palette.emerald,
        onPrimary = if (palette.isNight) palette.background else Color.White,
        background = palette.background,
        onBackground = palette.textPrimary,
        surface = palette.surface,
        onSurface = palette.textPrimary,
        surfaceVariant = palette.cardSurface,
        onSurfaceVariant = palette.textSecondary,
        error = palette.danger,
        outline = palette.border
    )
    // Both are provided from the same palette, so cards that read LocalCockpitPalette and stock
    // Material components that read the colour scheme show the same colours.
    CompositionLocalProvider(LocalCockpitPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
