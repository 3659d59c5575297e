/*
 * The Radar tab's card for the background radar: the radar switch (RadarViewModel, kept in step
 * with RadarKeepAliveForegroundService.toggleRadarState, which also refreshes the notification),
 * the WebSocket link's state and the current speed from LocationService.
 */
package com.example

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

@Composable
fun RadarKeepAliveCard(radarViewModel: RadarViewModel = viewModel()) {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    // All three values are collected only while the screen's lifecycle is at least started, and a
    // change to any of them recomposes the card.
    val isRadarActive by radarViewModel.isRadarActive.collectAsStateWithLifecycle()
    val socketState by WebSocketKeepAliveEngine.getInstance(context).connectionState.collectAsStateWithLifecycle()
    val location by LocationService.globalLocationState.collectAsStateWithLifecycle()

    CockpitCard("📡 Radar em segundo plano") {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight takes all the row's spare width, which pushes the switch to the right
            // edge.
            Text(
                if (isRadarActive) "🟢 Radar ativo" else "⏸️ Radar pausado",
                color = palette.textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The callback ignores the checked value passed in and flips both the view model and
            // the service once per tap, so the two stay matched only if they start matched.
            Switch(
                modifier = Modifier.testTag("radar_keepalive_switch"),
                checked = isRadarActive,
                onCheckedChange = {
                    radarViewModel.toggleRadar()
                    RadarKeepAliveForegroundService.toggleRadarState(context)
                }
            )
        }
        // Binding the state to a name lets the Reconnecting branch read its fields, e.g. attempt 3
        // and nextRetrySec 8 give "🔄 Reconectando em 8s (tentativa 3)".
        val socketText = when (val state = socketState) {
            is SocketConnectionState.Connected -> "🟢 Conectado"
            is SocketConnectionState.Connecting -> "🟡 Conectando..."
            is SocketConnectionState.Reconnecting -> "🔄 Reconectando em ${state.nextRetrySec}s (tentativa ${state.attempt})"
            is SocketConnectionState.Error -> "🔴 Offline: ${state.message}"
            is SocketConnectionState.Disconnected -> "⚪ Desconectado"
        }
        Text("Servidor: $socketText", color = palette.textSecondary)
        // The German locale writes a decimal comma, so 37.0 shows as "37,0 km/h".
        Text(
            "Velocidade: " + String.format(Locale.GERMANY, "%.1f km/h", location.currentSpeedKmh),
            color = palette.textSecondary
        )
    }
}
