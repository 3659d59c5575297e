/*
 * The latency card of the app's server, in the settings' diagnostics: the tier of the last
 * measured call (VpsHealthTier), its latency, the average of the last ten and the bottlenecks that
 * HostingerLatencyMonitor counts from every request. A call slower than 500 ms switches the app to
 * its local engine: the monitor's fallback flag, or the interceptor's ImmediateFallbackListener,
 * raises the warning banner and the button that releases the fallback, and the next call back
 * under the limit clears both. Tapping the tier measures a new ping.
 */
package com.example

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.HostingerLatencyMonitor
import com.example.network.ImmediateFallbackListener
import com.example.network.LatencyFallbackMetadata
import com.example.network.LatencyInterceptor

@Composable
fun HostingerLatencyCockpitCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val state by HostingerLatencyMonitor.latencyState.collectAsState()
    var lastAlert by remember { mutableStateOf<LatencyFallbackMetadata?>(null) }

    DisposableEffect(Unit) {
        val listener = ImmediateFallbackListener { lastAlert = it }
        LatencyInterceptor.globalFallbackListener = listener
        onDispose {
            if (LatencyInterceptor.globalFallbackListener === listener) LatencyInterceptor.globalFallbackListener = null
        }
    }
    val isFallbackActive = state.isFallbackToLocalEngineActive || lastAlert != null
    // Uma chamada medida de novo abaixo do limite encerra o fallback.
    LaunchedEffect(state) {
        if (state.totalCallsCount > 0 && !state.isBottleneckActive && isFallbackActive) {
            lastAlert = null
            HostingerLatencyMonitor.setFallbackActive(false)
        }
    }

    val tier = VpsHealthTier.resolve(state.lastLatencyMs, state.isBottleneckActive)
    CockpitCard("📡 Latência do servidor") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(tier.containerBg, RoundedCornerShape(10.dp))
                .clickable { HostingerLatencyMonitor.testPing(context) }
                .padding(10.dp)
        ) {
            Text(tier.label, color = tier.primaryColor, fontWeight = FontWeight.Black, fontSize = 13.sp)
            Text(tier.subtitle, color = palette.textSecondary, fontSize = 11.sp)
        }
        Text(
            "Última: ${state.lastLatencyMs} ms · Média (10): ${state.averageLatencyMs} ms",
            color = palette.textPrimary, fontSize = 13.sp
        )
        Text(
            "Chamadas: ${state.totalCallsCount} · Gargalos: ${state.bottleneckCount}" +
                if (state.lastEndpoint.isNotEmpty()) " · ${state.lastEndpoint}" else "",
            color = palette.textSecondary, fontSize = 12.sp
        )
        Text(state.statusDescription, color = palette.textMuted, fontSize = 12.sp)
        AnimatedVisibility(visible = isFallbackActive) { alertBanner() }
        lastAlert?.let {
            Text("${it.httpMethod} ${it.endpoint}: ${it.latencyMs} ms", color = palette.danger, fontSize = 11.sp)
        }
        if (isFallbackActive) {
            Button(
                onClick = {
                    lastAlert = null
                    HostingerLatencyMonitor.setFallbackActive(false)
                },
                colors = ButtonDefaults.buttonColors(containerColor = palette.surface)
            ) { fallbackButtonLabel() }
        }
    }
}
