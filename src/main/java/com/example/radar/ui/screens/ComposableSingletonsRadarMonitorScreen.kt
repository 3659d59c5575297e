package com.example.radar.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.radar.ui.theme.TextSecondary as textSecondary

/**
 * Lambdas Composable do RadarMonitorScreen usadas em itens da lista.
 *
 * lambda$-926397535 → Spacer de 16dp
 * lambda$-1264900705 → cabeçalho com texto "OFERTA INTERCEPTADA EM TEMPO REAL"
 */
internal object `ComposableSingletons$RadarMonitorScreenKt` {

    // ── Spacer de 16dp ─────────────────────────────────────────────────────
    internal val `lambda$-926397535`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    // ── header: texto "OFERTA INTERCEPTADA EM TEMPO REAL" ──────────────────
    internal val `lambda$-1264900705`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "OFERTA INTERCEPTADA EM TEMPO REAL",
            modifier = Modifier.padding(top = 4.dp),
            color = textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}
