/*
 * Maps a measured latency to a display tier that carries its label, subtitle and two colors.
 * resolve is the single entry point that picks the tier from raw numbers.
 */
package com.example

import androidx.compose.ui.graphics.Color
import com.example.network.HostingerLatencyMonitor

enum class VpsHealthTier(
    val label: String,
    val subtitle: String,
    val primaryColor: Color,
    val containerBg: Color
) {
    EXCELLENT(
        label = "CONEXÃO EXCELENTE",
        subtitle = "Baixa latência (< 200ms)",
        primaryColor = Color(0xFF00FF88),
        containerBg = Color(0xFF052414)
    ),
    MODERATE(
        label = "LATÊNCIA MODERADA",
        subtitle = "Atenção (200ms a 500ms)",
        primaryColor = Color(0xFFFFB800),
        containerBg = Color(0xFF2B2005)
    ),
    CRITICAL_BOTTLENECK(
        label = "GARGALO CRÍTICO (> 500ms)",
        subtitle = "Motor local JARVIS ativado (< 5ms)",
        primaryColor = Color(0xFFFF334B),
        containerBg = Color(0xFF2D070E)
    ),
    OFFLINE_OR_UNKNOWN(
        label = "AGUARDANDO DIAGNÓSTICO",
        subtitle = "Toque para testar ping",
        primaryColor = Color(0xFF94A3B8),
        containerBg = Color(0xFF1E293B)
    );

    companion object {
        fun resolve(latencyMs: Long, isBottleneck: Boolean): VpsHealthTier {
            // Zero or negative latency means no measurement yet. This check runs first, so it wins
            // even when isBottleneck is true.
            if (latencyMs <= 0) return OFFLINE_OR_UNKNOWN
            if (isBottleneck || latencyMs > HostingerLatencyMonitor.CRITICAL_LATENCY_THRESHOLD_MS) return CRITICAL_BOTTLENECK
            // Both bounds are exclusive, so 200 ms gives EXCELLENT, 350 ms gives MODERATE and
            // exactly 500 ms still gives MODERATE.
            return if (latencyMs > 200) MODERATE else EXCELLENT
        }
    }
}
