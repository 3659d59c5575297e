/*
 * Renders the emergency SOS card as Compose UI that is driven entirely by three shared StateFlows:
 * the SOS state and the contact list from EmergencySosManager, and the live position from
 * LocationService. Every emission on those flows recomposes the card, so the middle panel switches
 * among the idle, countdown, active and resolved views without holding any state of its own. The
 * buttons never change the state directly. They call EmergencySosManager to start, cancel,
 * trigger, share, resolve, reset or send to a contact, and the new state flows back in through
 * sosState. The only local state is the pulse animation, and test tags mark the controls for UI
 * tests.
 */
package com.example

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * These palette constants are private to this file. SosRedContainer serves as both the card
 * background and the progress track. SosRedBorder is used for the active card outline, the shield
 * badge ring and the active panel border.
 */
private val SosRedPrimary = Color(0xFFFF2238)
private val SosRedDark = Color(0xFF8B0010)
private val SosRedContainer = Color(0xFF2E080C)
private val SosRedBorder = Color(0xFFFF334B)
/**
 * SosSafeGreen marks positive signals: the GPS pin, the resolve button, and the text and border of
 * the resolved panel.
 */
private val SosSafeGreen = Color(0xFF00E676)
private val SosWarningOrange = Color(0xFFFF9100)

/**
 * The function takes only a callback for opening contact management and an optional modifier. All
 * data is read straight from EmergencySosManager and LocationService, so a caller cannot inject
 * its own state, and previews or tests show whatever those flows currently hold.
 */
@Composable
fun EmergencySosCard(
    onOpenManageContacts: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once during composition and captured by the click lambdas. Those lambdas
    // run outside composition, where LocalContext cannot be read, and they pass the context to the
    // manager.
    val context = LocalContext.current
    // collectAsState subscribes for as long as the card stays in composition and recomposes it on
    // every new value. As a result, sosState and emergencyContacts always show the manager's
    // latest emissions.
    val sosState by EmergencySosManager.sosState.collectAsState()
    val emergencyContacts by EmergencySosManager.emergencyContacts.collectAsState()
    // locState must expose latitude, longitude and currentSpeedKmh. The telemetry strip re-renders
    // on every location update, including while the SOS is idle.
    val locState by LocationService.globalLocationState.collectAsState()

    // Animação de pulso pulsante
    val infiniteTransition = rememberInfiniteTransition(label = "SosPulseTransition")
    // The pulse grows from 1.0 to 1.05 over 900 ms and then shrinks back because the repeat mode
    // is Reverse, so one full cycle takes 1.8 s. The transition keeps running in every state, but
    // only the idle trigger button reads pulseScale.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "SosPulseScale"
    )

    // Only the Active state counts as active here. Countdown keeps the thin 1 dp dark outline, and
    // Active switches it to a 2 dp SosRedBorder outline.
    val isSosActive = sosState is EmergencySosState.Active

    // The border is drawn by a modifier outside the Card, so it repeats the card's 16 dp rounded
    // shape. With a different radius, the outline would not follow the card's corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("sos_emergency_card")
            .border(
                width = if (isSosActive) 2.dp else 1.dp,
                color = if (isSosActive) SosRedBorder else Color(0xFF441218),
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SosRedContainer)
    ) {
        // The sections stack from top to bottom: header, telemetry strip, state-dependent panel,
        // then contact chips, separated by fixed spacers.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Cabeçalho Premium de Segurança
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This row groups the shield badge with the title block. SpaceBetween on the outer
                // row pushes the manage-contacts button to the far right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // clip comes before background so the dark red fill is drawn as a circle. The
                    // 1 dp border then traces the same CircleShape.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(SosRedDark)
                            .border(1.dp, SosRedBorder, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Security,
                            contentDescription = "Proteção de Emergência SOS",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "SISTEMA DE EMERGÊNCIA SOS",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.5.sp
                            )
                            Spacer(Modifier.width(6.dp))
                            // The modifiers run in the order clip, background, padding. This keeps
                            // the padding inside the rounded fill, so the badge text sits inset
                            // within the dark red tag.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(SosRedDark)
                                    .padding(horizontal = 5.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    "SILENCIOSO",
                                    color = Color(0xFFFF8896),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Text(
                            "WorkManager Resiliente • GPS em Tempo Real",
                            color = Color(0xFFE0A0A8),
                            fontSize = 11.sp
                        )
                    }
                }

                // Surface with onClick turns the whole rounded chip into the touch target and only
                // forwards the tap to onOpenManageContacts. The card never navigates by itself.
                Surface(
                    onClick = onOpenManageContacts,
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFF4A1016),
                    modifier = Modifier.testTag("sos_manage_contacts_button")
                ) {
                    Icon(
                        imageVector = Icons.Default.FolderSpecial,
                        contentDescription = "Gerenciar Contatos de Emergência",
                        modifier = Modifier
                            .padding(5.dp)
                            .size(16.dp),
                        tint = Color.White
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Informações de Telemetria: GPS e velocidade atuais
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFF1F0508)
            ) {
                // SpaceBetween places the coordinates on the left and the speed on the right,
                // whatever the width of each text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.LocationOn,
                            contentDescription = "GPS",
                            modifier = Modifier.size(15.dp),
                            tint = SosSafeGreen
                        )
                        Spacer(Modifier.width(5.dp))
                        // Locale.US forces a dot as the decimal separator regardless of the device
                        // locale. This keeps the coordinates from being written with commas that
                        // would clash with the comma between them. For example, latitude 12.345678
                        // and longitude -45.678912 render as "GPS: 12.3457, -45.6789", rounded to
                        // four decimals.
                        Text(
                            text = "GPS: %.4f, %.4f".format(Locale.US, locState.latitude, locState.longitude),
                            color = Color(0xFFF0E0E2),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Speed,
                            contentDescription = "Velocidade",
                            modifier = Modifier.size(15.dp),
                            tint = Color(0xFFFFD54F)
                        )
                        Spacer(Modifier.width(4.dp))
                        // Speed is shown with one decimal, again in Locale.US, so 42.37 renders as
                        // "42.4 km/h" and 0.0 as "0.0 km/h".
                        Text(
                            text = "%.1f km/h".format(Locale.US, locState.currentSpeedKmh),
                            color = Color(0xFFFFD54F),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // The panel below branches on a local val bound from sosState, because a property
            // delegated with "by" cannot be smart-cast. That binding lets each branch read
            // secondsRemaining, workManagerId or mapsUrl from its own state type.
            Spacer(Modifier.height(14.dp))

            // Controles Dinâmicos baseados no Estado do SOS
            when (val state = sosState) {
                is EmergencySosState.Idle -> {
                    // Estado de Espera: Botão SOS brilhante e pronto para acionar
                    Button(
                        onClick = { EmergencySosManager.startSosCountdown(context) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .scale(pulseScale)
                            .testTag("sos_emergency_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = SosRedPrimary,
                            contentColor = Color.White
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                    ) {
                        // In the idle branch the whole 54 dp button pulses through scale, which is
                        // a draw-time transform. The surrounding spacer and helper text therefore
                        // do not shift as it grows. A tap only asks the manager to start the
                        // countdown, and the panel changes once sosState moves on.
                        Icon(Icons.Default.Notifications, contentDescription = "Botão de disparo de pânico", modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "DISPARAR ALERTA SOS SILENCIOSO",
                            fontWeight = FontWeight.Black,
                            fontSize = 13.sp,
                            letterSpacing = 0.5.sp
                        )
                    }

                    Spacer(Modifier.height(8.dp))
                    // This text promises a 5 s countdown, and the progress bar in the countdown
                    // branch also divides by 5. The countdown length itself is not set here, so
                    // changing it means updating both this text and that divisor.
                    Text(
                        "Dispara beacon silencioso via WorkManager e envia localização GPS aos contatos com contagem de 5s para evitar erros.",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFDCA8B0),
                        fontSize = 10.5.sp,
                        textAlign = TextAlign.Center
                    )
                }

                is EmergencySosState.Countdown -> {
                    // Contagem Regressiva de 5 segundos
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF4A0A12))
                            .padding(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The countdown branch shows secondsRemaining twice: as the large number
                        // below and as the fraction driving the progress bar.
                        Text(
                            "DISPARANDO SOS EM",
                            color = Color(0xFFFFCDD2),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Text(
                            "${state.secondsRemaining}s",
                            color = Color.White,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Black
                        )

                        // The progress is secondsRemaining / 5, so the bar drains rather than
                        // fills: 5 s gives 1.0 (full), 3 s gives 0.6 and 0 s gives 0. The value is
                        // passed as a lambda, so the indicator reads the current number when it
                        // draws.
                        LinearProgressIndicator(
                            progress = { state.secondsRemaining / 5.0f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = SosRedPrimary,
                            trackColor = SosRedContainer
                        )

                        Spacer(Modifier.height(12.dp))

                        // Both buttons use weight(1f), so they split the width left after the 10
                        // dp gap evenly, whatever their labels.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Cancel asks the manager to abort the pending countdown. This panel
                            // stays visible until the manager emits a different state.
                            OutlinedButton(
                                onClick = { EmergencySosManager.cancelSosCountdown(context) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("sos_cancel_countdown_button"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFCDD2))
                            ) {
                                Icon(Icons.Default.Clear, contentDescription = "Abortar SOS de segurança", modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Cancelar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }

                            // The trigger-now button skips the remaining seconds by calling
                            // triggerSosImmediately. The active panel appears only once the
                            // manager emits Active.
                            Button(
                                onClick = { EmergencySosManager.triggerSosImmediately(context) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("sos_trigger_now_button"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = SosRedPrimary,
                                    contentColor = Color.White
                                )
                            ) {
                                Icon(Icons.Default.RocketLaunch, contentDescription = "Forçar disparo imediato", modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("AGIR AGORA", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                is EmergencySosState.Active -> {
                    // SOS ATIVO: WorkManager em execução, alerta em segundo plano disparado!
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF38080E))
                            .border(1.dp, SosRedBorder, RoundedCornerShape(12.dp))
                            .padding(14.dp)
                    ) {
                        // The header row of the active branch shows a static 12 dp red dot, which
                        // is not animated, next to the title.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(SosRedPrimary)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "ALERTA SILENCIOSO DISPARADO VIA WORKMANAGER",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black
                            )
                        }

                        Spacer(Modifier.height(6.dp))

                        // take(8) shows at most the first eight characters of workManagerId and
                        // does not throw on a shorter id. The "..." is always appended, so an id
                        // such as "abcdef1234" renders as "abcdef12...".
                        Text(
                            text = "Aviso emitido silenciosamente. ID da Tarefa: ${state.workManagerId.take(8)}...",
                            color = Color(0xFFFFB3BC),
                            fontSize = 11.sp
                        )

                        // maxLines = 1 with Ellipsis cuts a long mapsUrl to a single line. This
                        // text has no click action, and sharing goes through the button below.
                        Text(
                            text = "Link gerado: ${state.mapsUrl}",
                            color = Color(0xFF80D8FF),
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                        Spacer(Modifier.height(10.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // shareDistressLocation receives only the context. What gets shared is
                            // decided inside the manager, not taken from the mapsUrl shown above.
                            Button(
                                onClick = { EmergencySosManager.shareDistressLocation(context) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("sos_share_active_link_button"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF1E88E5),
                                    contentColor = Color.White
                                )
                            ) {
                                Icon(Icons.Default.Share, contentDescription = "Compartilhar rastro", modifier = Modifier.size(13.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Repartilhar Rastro", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }

                            // Resolving hands the end of the alert to the manager. The green
                            // resolved panel replaces this one only when the manager emits
                            // Resolved.
                            Button(
                                onClick = { EmergencySosManager.resolveSos(context) },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("sos_resolve_button"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = SosSafeGreen,
                                    contentColor = Color(0xFF003314)
                                )
                            ) {
                                Icon(Icons.Default.CheckCircle, contentDescription = "Encerrar risco com segurança", modifier = Modifier.size(13.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Encerrar SOS", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                is EmergencySosState.Resolved -> {
                    // SOS ENCERRADO COM SUCESSO
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFF002910))
                            .border(1.dp, SosSafeGreen, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The resolved branch shows a fixed confirmation message and no data from
                        // the state object.
                        Text(
                            "✅ Ocorrência Finalizada - Entregador em Segurança",
                            color = SosSafeGreen,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        // Unlike the other manager calls, resetToIdle takes no context. The idle
                        // trigger button returns once sosState becomes Idle again.
                        OutlinedButton(
                            onClick = { EmergencySosManager.resetToIdle() },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                        ) {
                            Text("Reiniciar Monitoramento", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // The contact section below is rendered in every SOS state, not only while idle.
            Spacer(Modifier.height(12.dp))

            // Lista de Contatos de Emergência Vinculados / Ação rápida
            if (emergencyContacts.isNotEmpty()) {
                // The heading and chips are skipped entirely when the list is empty, so with no
                // contacts the card ends after the state panel. The count in the heading is the
                // full list size, duplicates included.
                Text(
                    "CONTATOS VINCULADOS (${emergencyContacts.size}):",
                    color = Color(0xFFFFCDD2),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp
                )
                Spacer(Modifier.height(6.dp))

                // FlowRow wraps chips onto a new line when they overflow the width, with 8 dp
                // between chips and 6 dp between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Chips are emitted in list order without keys, so Compose matches them by
                    // position when the list changes.
                    emergencyContacts.forEach { contact ->
                        Surface(
                            modifier = Modifier.clickable {
                                // Tapping any chip calls sendSosViaWhatsApp with that contact.
                                // This happens in every SOS state and regardless of
                                // isWhatsAppEnabled, which only selects the leading emoji below.
                                EmergencySosManager.sendSosViaWhatsApp(context, contact)
                            },
                            shape = RoundedCornerShape(20.dp),
                            color = Color(0xFF38080E),
                            border = BorderStroke(1.dp, Color(0xFF5A141D))
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The chip shows 💬 for contacts with isWhatsAppEnabled set and 📞
                                // otherwise. The trailing space separates the emoji from the name.
                                Text(
                                    text = if (contact.isWhatsAppEnabled) "💬 " else "📞 ",
                                    fontSize = 11.sp
                                )
                                Text(
                                    text = contact.name,
                                    color = Color(0xFFFBE4E7),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(Modifier.width(4.dp))
                                // The relationship appears in parentheses in smaller, muted text.
                                // An empty relationship still renders as "()".
                                Text(
                                    text = "(${contact.relationship})",
                                    color = Color(0xFFB87882),
                                    fontSize = 9.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
