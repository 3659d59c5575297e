/*
 * Builds two fixed pieces of a latency card: a rounded, red-tinted warning banner and a green
 * button label. The banner is an extension on AnimatedVisibilityScope, and the label is an
 * extension on RowScope. Callers can therefore use each one only inside that scope. Neither takes
 * parameters nor reads state, so only the caller decides when each one shows.
 */
package com.example

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.NeonEmerald as neonGreen
import com.example.radar.ui.theme.StatusOffline as redDecline
import com.example.radar.ui.theme.TextPrimary as textLight

/**
  * HostingerLatencyCockpitCard.kt
  * Conteúdos do cartão de latência dos servidores Hostinger:
  * alerta de lentidão do servidor e rótulo do botão de fallback.
  */

@Composable
fun AnimatedVisibilityScope.alertBanner() {
    // Clip comes before background so the fill follows the 10 dp corners. The same color is used
    // at 0.15 alpha for the fill and 0.5 for the border, so the outline reads stronger. Padding is
    // applied last, so it insets the content inside both.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(redDecline.copy(alpha = 0.15f))
            .border(1.dp, redDecline.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(10.dp)
    ) {
        // Centering keeps the 18 dp icon level with the two-line text column beside it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "Gargalo",
                tint = redDecline,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    "ALERTA JARVIS: LENTIDÃO DE SERVIDOR (>500ms)",
                    color = redDecline, fontSize = 11.sp, fontWeight = FontWeight.Black
                )
                // A 13 sp line height on 10 sp text keeps this longer message compact when it
                // wraps.
                Text(
                    "Chaveamento automático ativado: corridas sendo analisadas pelo motor neural on-device (< 5ms).",
                    color = textLight, fontSize = 10.sp, lineHeight = 13.sp
                )
            }
        }
    }
}

/**
 * The RowScope receiver fits a row-scoped slot, such as a Material button's content lambda.
 */
@Composable
fun RowScope.fallbackButtonLabel() {
    // At 10.5 sp, this label sits between the banner's 10 and 11 sp text sizes.
    Text(
        "Liberar Fallback",
        color = neonGreen, fontSize = 10.5.sp, fontWeight = FontWeight.Bold
    )
}
