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
 * bottomSpacer → Spacer de 16dp
 * interceptedOfferHeader → cabeçalho com texto "OFERTA INTERCEPTADA EM TEMPO REAL"
 */
internal object ComposableSingletonsRadarMonitorScreen {

    // ── Spacer de 16dp ─────────────────────────────────────────────────────
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    // ── header: texto "OFERTA INTERCEPTADA EM TEMPO REAL" ──────────────────
    internal val interceptedOfferHeader: @Composable LazyItemScope.() -> Unit = {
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
