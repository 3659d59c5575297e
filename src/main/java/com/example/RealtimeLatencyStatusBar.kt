/*
 * Renders a full-width network status bar with a recovery banner above it. It reads two state
 * flows, the engine's network state and the bus telemetry, and recomposes on every emission. A
 * keyed effect watches the offline flag. When the flag goes from offline back to online, it
 * vibrates, speaks a message, shows the banner for 4.5 seconds and then hides it. That banner
 * flag, the offline flag and the clamped latency together choose the animated status color, the
 * LED pulse and every text in the bar.
 */
package com.example

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.DarkBackground as DarkBg
import com.example.radar.ui.theme.NeonEmerald as NeonGreen
import com.example.radar.ui.theme.TextMuted
import com.example.radar.ui.theme.TextPrimary as TextLight
import kotlinx.coroutines.delay

private val CyberCyan = Color(0xFF00D2FF)
/**
 * CyberGold covers both the recovery period and latencies of 25 ms or more, so gold alone does not
 * show which of the two is happening. AlertRed is used only for the offline state.
 */
private val CyberGold = Color(0xFFFFD700)
private val AlertRed = Color(0xFFFF3366)

/**
 * ==========================================================================================
 * TELEMETRIA DE FILA DE DADOS E LATÊNCIA DE CLOUD EM TEMPO REAL (RTT Status Bar)
 * ==========================================================================================
 * Pulsa e aponta as métricas instantâneas de latência (ping em milissegundos) obtidas
 * diretamente pela simulação da Ghost-API (GhostApiVirtualBus).
 */
@Composable
fun RealtimeLatencyStatusBar(
    modifier: Modifier = Modifier
) {
    // This context is reused by the haptic call, the speech manager and the click toast.
    val context = LocalContext.current
    val engineState by OfflineSignalSimulationEngine.state.collectAsState()
    val ghostTelemetry by GhostApiVirtualBus.telemetry.collectAsState()

    // Only OFFLINE_TUNNEL counts as offline, so every other simulation state is drawn as an active
    // network.
    val isOffline = engineState.networkState == OfflineSignalSimulationEngine.NetworkSimulationState.OFFLINE_TUNNEL
    
    // Rastreador de transição de rede para disparar o alerta de recuperação offline
    var wasOfflineBefore by remember { mutableStateOf(false) }
    // This one flag drives the banner's visibility, takes priority in the status color and
    // replaces the middle text with the syncing label.
    var showRecoveryAlertBanner by remember { mutableStateOf(false) }

    // Keyed on isOffline, the effect restarts only when the flag flips. A flip cancels any run
    // that is still in its delay.
    LaunchedEffect(isOffline) {
        // Both flags start false, so a bar that first appears online shows no banner. Only a
        // true-to-false change of isOffline reaches this branch.
        if (wasOfflineBefore && !isOffline) {
            // A rede acabou de voltar após o modo túnel
            showRecoveryAlertBanner = true
            HapticFeedbackHelper.vibrateSuccess(context)
            // Pronuncia o áudio da recuperação simultaneamente
            try {
                // The message reads recoveryLatencyMs at the moment the effect runs. Any exception
                // here is caught, so the delay and the banner reset below still run.
                TextToSpeechManager.getInstance(context).speakVoiceAlert(
                    "Modo de recuperação offline concluído com sucesso. Fila e rotas restauradas em ${engineState.recoveryLatencyMs} milissegundos."
                )
            } catch (e: Exception) {}

            // This delay is the banner's visible time, and it suspends only this coroutine, not
            // composition. A drop of signal during it cancels the run, and the banner goes too.
            try {
                delay(4500)
            } finally {
                showRecoveryAlertBanner = false
            }
        }
        // This is written last, so the next run compares against the value from the previous
        // transition. A run cancelled during the delay never reaches this line.
        wasOfflineBefore = isOffline
    }

    // Animação de pulso do LED de status
    val infiniteTransition = rememberInfiniteTransition(label = "latency_pulse")
    // The alpha moves from 0.4 to 1.0 over 800 ms and back again, a full cycle of 1.6 s. Only the
    // LED uses it, and only while offline.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Escolher cor dinâmica baseada no status da rede
    val currentLatency = if (isOffline) 0 else ghostTelemetry.averageLatencyMs.coerceAtLeast(3)
    // Offline forces latency to 0. Online, the average is raised to at least 3, so 0 shows as 3
    // ms. The checks run in order: banner first, so the bar stays gold during recovery even at 10
    // ms. After that, offline gives red, 24 ms gives green and 25 ms gives gold. The color
    // animates toward each new target instead of jumping.
    val statusColor = animateColorAsState(
        targetValue = when {
            showRecoveryAlertBanner -> CyberGold
            isOffline -> AlertRed
            currentLatency < 25 -> NeonGreen
            else -> CyberGold
        },
        label = "statusColor"
    ).value

    // The column stacks the collapsible banner above the bar, so the bar shifts down while the
    // banner is expanded.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("realtime_latency_status_bar")
    ) {
        // Banner Animado em destaque quando emerge da fila de túnel!
        AnimatedVisibility(
            visible = showRecoveryAlertBanner,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // The banner has a gold-to-green gradient at 0.95 alpha with black icon and text for
            // contrast.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                CyberGold.copy(alpha = 0.95f),
                                NeonGreen.copy(alpha = 0.95f)
                            )
                        )
                    )
                    .padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Bolt,
                        contentDescription = "Recuperação",
                        modifier = Modifier.size(16.dp),
                        tint = Color.Black
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // This string reads recoveryLatencyMs on every recomposition, so it follows
                    // the engine's current value while the banner is shown.
                    Text(
                        text = "⚡ MODO DE RECUPERAÇÃO OFFLINE ATIVADO: DADOS RESTAURADOS EM ${engineState.recoveryLatencyMs}ms!",
                        color = Color.Black,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.4.sp
                    )
                }
            }
        }

        // Barra compacta de telemetria em tempo real
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = DarkBg
                )
                .then(
                    Modifier.border(0.5.dp, statusColor.copy(alpha = 0.35f))
                )
                .clickable { 
                    // Tapping picks the message from the offline flag. Offline, it shows the count
                    // of activeDeliveries. Online, it shows the same clamped latency that the bar
                    // displays.
                    Toast.makeText(context, if (isOffline) "Modo Túnel Ativo: ${engineState.activeDeliveries.size} pedidos mesclados protegidos no SQLite Room" else "Rede 4G/5G Excelente: Latência ${currentLatency}ms | GhostAPI Porta 8899", Toast.LENGTH_SHORT).show() 
                }
                .padding(horizontal = 14.dp, vertical = 5.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Parte Esquerda: Status da rede
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // This is a 7 dp circular LED in the status color. It pulses only while
                    // offline and otherwise stays fully opaque.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(statusColor.copy(alpha = if (isOffline) pulseAlpha else 1.0f))
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label color is fixed by the offline flag alone and does not follow the
                    // animated status color.
                    Text(
                        text = if (isOffline) "SEM SINAL (MODO TÚNEL)" else "REDE 4G/5G ATIVA",
                        color = if (isOffline) AlertRed else TextLight,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }

                // The middle label is chosen in priority order: offline cache, then syncing while
                // the banner is up, then the port label.
                if (isOffline) {
                    // Modo túnel ativo: cache local no Room
                    Text(
                        text = "🔒 CACHE ROOM ATIVO",
                        color = CyberGold,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                } else if (showRecoveryAlertBanner) {
                    Text(
                        text = "SINCRONIZANDO...",
                        color = CyberGold,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                } else {
                    // Endpoint da Ghost-API na porta 8899
                    Text(
                        text = "GHOST-API :8899",
                        color = TextMuted,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                // Parte Direita: ícone de rede e latência
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The wifi icon switches on the offline flag but is tinted with statusColor,
                    // so it shares the gold, red and green choice.
                    Icon(
                        imageVector = if (isOffline) Icons.Filled.WifiOff else Icons.Filled.Wifi,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = statusColor
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Offline shows OFFLINE instead of the forced 0 ms. Online shows the clamped
                    // latency, so it never drops below 3 ms.
                    Text(
                        text = if (isOffline) "OFFLINE" else "$currentLatency ms",
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
