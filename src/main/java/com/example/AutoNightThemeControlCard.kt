/*
 * Renders a card that lets the user choose how the app picks between a night and a day palette,
 * and saves every choice through ThemePreferencesManager. The caller supplies isNightMode, which
 * alone sets the card's colours, and gets the newly resolved night flag back through
 * onThemeModeChanged. The card switches palette only once the caller passes that new value back
 * in. Local Compose state mirrors the stored mode, night-window hours and eye-fatigue flag, so
 * chips and labels react at once. Every mode or hour change follows one order: update local state,
 * store the preference, resolve the effective night flag, then notify the caller.
 */
package com.example

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOf

/**
 * AutoNightThemeControlCard — HUD de Controle de Tema Automático e Anti-fadiga Ocular.
 * Permite alternar entre modos intelligent, system, schedule, dark/light fixos.
 */
@Composable
fun AutoNightThemeControlCard(
    isNightMode: Boolean,
    onThemeModeChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // This context is passed to every ThemePreferencesManager call, to the haptic helper and to
    // Toast, so all reads and writes in this card go through it.
    val context = LocalContext.current
    // This is read during composition and captured by the click lambdas, so each resolve call uses
    // the system dark setting seen at the latest recomposition.
    val systemDark = isSystemInDarkTheme()

    // remember without keys reads the stored mode only when the card first enters composition.
    // After that, only this card's handlers change it, so a mode changed elsewhere while the card
    // is shown is not picked up until the card leaves and re-enters composition.
    var themeMode by remember { mutableStateOf(ThemePreferencesManager.getThemeMode(context)) }
    // The night window's start and end hours are read from storage on first composition. After
    // that, the hour chips keep them in step by writing to both this state and the preferences.
    var nightStartHour by remember { mutableIntStateOf(ThemePreferencesManager.getNightStartHour(context)) }
    var nightEndHour by remember { mutableIntStateOf(ThemePreferencesManager.getNightEndHour(context)) }
    // The eye-fatigue flag is mirrored from storage. The switch below writes it back, but unlike
    // the mode and hour handlers it does not resolve or report an effective night flag.
    var eyeFatigueEnabled by remember { mutableStateOf(ThemePreferencesManager.isEyeFatigueProtectionEnabled(context)) }
    // This is purely visual and never stored: the hour pickers start collapsed each time the card
    // enters composition. The open or closed state survives mode switches because it is remembered
    // separately from themeMode.
    var showScheduleConfig by remember { mutableStateOf(false) }

    // The palette follows the isNightMode parameter, not themeMode. Choosing a mode here changes
    // only the badge and chip highlight until the caller recomposes the card with the new flag.
    val bgCard = if (isNightMode) Color(0xFF0C1017) else Color(0xFFF1F8E9)
    val borderCard = if (isNightMode) Color(0xFF00FF88).copy(alpha = 0.4f) else Color(0xFF007A3D).copy(alpha = 0.5f)
    val highlightColor = if (isNightMode) Color(0xFF00FF88) else Color(0xFF007A3D)
    val textPrimary = if (isNightMode) Color.White else Color(0xFF111827)
    val textSecondary = if (isNightMode) Color(0xFF9EABB8) else Color(0xFF374151)

    // Compose UI tests locate this card by its test tag; the chip, switch and button tags below
    // serve the same purpose.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("banner_theme_visibility_control"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard),
        border = BorderStroke(1.dp, borderCard)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header com motor ativo descrito
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This small status dot, like the heading next to it, follows isNightMode and
                    // not the selected mode. With an automatic mode it therefore shows the result
                    // rather than the setting.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(if (isNightMode) Color(0xFF00FF88) else Color(0xFFE5A000))
                    )
                    Spacer(Modifier.width(8.dp))
                    // The heading switches between the night and day wording based only on
                    // isNightMode.
                    Text(
                        text = if (isNightMode) "COCKPIT NOTURNO (ANTI-FADIGA OCULAR)" else "MODO SOL (ALTO CONTRASTE WCAG AAA)",
                        color = highlightColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.6.sp
                    )
                }

                // Badge Ativo de modo temático
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(highlightColor.copy(alpha = 0.15f))
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    // A when expression over the enum must be exhaustive, so adding a
                    // ThemeModePreference constant will not compile until it gets a badge label
                    // here.
                    val badgeLabel = when (themeMode) {
                        ThemeModePreference.AUTO_INTELLIGENT -> "⚡ AUTO INTELIGENTE"
                        ThemeModePreference.AUTO_SCHEDULE -> "⏰ POR HORÁRIO"
                        ThemeModePreference.AUTO_SYSTEM -> "📱 SISTEMA ANDROID"
                        ThemeModePreference.MANUAL_DARK -> "🌙 FIXO NOTURNO"
                        ThemeModePreference.MANUAL_LIGHT -> "☀️ FIXO SOL"
                    }
                    Text(
                        text = badgeLabel,
                        color = highlightColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            // The description is fetched again on every recomposition of this content, for example
            // after a chip tap changes themeMode. It reflects whatever the preferences hold at
            // that moment, together with the current systemDark.
            Text(
                text = ThemePreferencesManager.getThemeStatusDescription(context, systemDark),
                color = textSecondary,
                fontSize = 10.5.sp,
                lineHeight = 14.5.sp
            )

            Spacer(Modifier.height(10.dp))

            // Chips de Seleção do Modo do Tema
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Chips appear in the enum's declaration order, and each chip's test tag is built
                // from mode.id, so the set of tags follows the enum.
                ThemeModePreference.entries.forEach { mode ->
                    val isSelected = mode == themeMode
                    Surface(
                        modifier = Modifier
                            .clickable {
                                // Local state is set first so the badge and chip highlight update
                                // on the next frame, before the caller reacts.
                                themeMode = mode
                                // resolveEffectiveNightMode receives only the context and
                                // systemDark, so the chosen mode is stored before that call.
                                ThemePreferencesManager.setThemeMode(context, mode)
                                val effectiveNight = ThemePreferencesManager.resolveEffectiveNightMode(context, systemDark)
                                // The caller gets the resolved boolean, not the mode. Tapping the
                                // chip that is already selected still runs the whole sequence,
                                // including the vibration and the toast.
                                onThemeModeChanged(effectiveNight)
                                HapticFeedbackHelper.vibrateTap(context)
                                // The toast uses mode.title, the same text the chip shows, so
                                // renaming a title changes both.
                                Toast.makeText(context, "Modo: ${mode.title}", Toast.LENGTH_SHORT).show()
                            }
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                            .testTag("theme_chip_${mode.id}"),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) highlightColor.copy(alpha = 0.2f) else if (isNightMode) Color(0xFF161F2B) else Color(0xFFE5E7EB),
                        border = BorderStroke(1.dp, if (isSelected) highlightColor else if (isNightMode) Color(0xFF243242) else Color(0xFFD1D5DB))
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = mode.icon,
                                fontSize = 11.sp
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = mode.title,
                                color = if (isSelected) highlightColor else textPrimary,
                                fontSize = 10.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Controles adicionais (Fadiga Ocular e Horário de Noite)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (isNightMode) Color(0xFF070B10) else Color(0xFFFFFFFF),
                border = BorderStroke(1.dp, if (isNightMode) Color(0xFF1E293B) else Color(0xFFE2E8F0))
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    // Toggle de Fadiga Ocular Automática
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label column the remaining width, so long text
                        // wraps instead of pushing the switch off the row.
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.BrightnessAuto,
                                contentDescription = "Fadiga Ocular",
                                modifier = Modifier.size(16.dp),
                                tint = highlightColor
                            )
                            Spacer(Modifier.width(6.dp))
                            Column {
                                Text(
                                    text = "Redução Automática de Fadiga Ocular",
                                    color = textPrimary,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Ativa o tema escuro sem intervenção para evitar ofuscamento na viseira",
                                    color = textSecondary,
                                    fontSize = 9.sp
                                )
                            }
                        }
                        // Toggling updates local state and storage and shows a toast. It does not
                        // call onThemeModeChanged, so this switch does not change the card's
                        // palette directly.
                        Switch(
                            checked = eyeFatigueEnabled,
                            onCheckedChange = {
                                eyeFatigueEnabled = it
                                ThemePreferencesManager.setEyeFatigueProtectionEnabled(context, it)
                                Toast.makeText(context, if (it) "Proteção anti-fadiga ocular ativada" else "Proteção desativada", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.testTag("switch_eye_fatigue"),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = if (isNightMode) Color.Black else Color.White,
                                checkedTrackColor = highlightColor
                            )
                        )
                    }

                    // The night-window row and its pickers are composed only for AUTO_INTELLIGENT
                    // and AUTO_SCHEDULE. In other modes they leave composition, but the stored
                    // hours and showScheduleConfig are kept.
                    if (themeMode == ThemeModePreference.AUTO_INTELLIGENT || themeMode == ThemeModePreference.AUTO_SCHEDULE) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Schedule,
                                    contentDescription = "Turno",
                                    modifier = Modifier.size(14.dp),
                                    tint = highlightColor
                                )
                                Spacer(Modifier.width(4.dp))
                                // The end hour is padded to two digits. With start 19 and end 6,
                                // the label reads "Turno Noturno: 19:00 às 06:00", a window that
                                // crosses midnight.
                                Text(
                                    text = "Turno Noturno: $nightStartHour:00 às ${"%02d".format(nightEndHour)}:00",
                                    color = textPrimary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // This text works as a toggle: each tap flips showScheduleConfig,
                            // which also swaps the label between its hide and adjust wording.
                            Text(
                                text = if (showScheduleConfig) "Ocultar ▲" else "Ajustar ▾",
                                color = highlightColor,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clickable { showScheduleConfig = !showScheduleConfig }
                                    .testTag("btn_toggle_schedule_hours")
                            )
                        }

                        // fadeIn and fadeOut change only opacity, so the panel takes its full
                        // height as soon as it starts to appear and keeps it until it has faded
                        // out.
                        AnimatedVisibility(visible = showScheduleConfig, enter = fadeIn(), exit = fadeOut()) {
                            Column(modifier = Modifier.padding(top = 6.dp)) {
                                // Configuração início noturno
                                Text(
                                    text = "Início do Turno da Noite (Anoitecer):",
                                    color = textSecondary,
                                    fontSize = 9.sp
                                )
                                Row(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The start hour choices are fixed evening hours. Selection is
                                    // a plain equality check, so a stored start hour outside this
                                    // list leaves no chip highlighted.
                                    listOf(17, 18, 19, 20).forEach { hr ->
                                        val sel = hr == nightStartHour
                                        Surface(
                                            modifier = Modifier
                                                .clickable {
                                                    // This follows the same order as the mode chips:
                                                    // local state, then storage, then resolve and
                                                    // notify, so the caller gets a flag resolved with
                                                    // the new hour already stored. Unlike the mode
                                                    // chips, there is no vibration or toast here.
                                                    nightStartHour = hr
                                                    ThemePreferencesManager.setNightStartHour(context, hr)
                                                    val effectiveNight = ThemePreferencesManager.resolveEffectiveNightMode(context, systemDark)
                                                    onThemeModeChanged(effectiveNight)
                                                }
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                            shape = RoundedCornerShape(6.dp),
                                            color = if (sel) highlightColor.copy(alpha = 0.25f) else Color.Transparent,
                                            border = BorderStroke(1.dp, if (sel) highlightColor else Color.Gray.copy(alpha = 0.4f))
                                        ) {
                                            Text(
                                                text = "$hr:00",
                                                color = if (sel) highlightColor else textPrimary,
                                                fontSize = 9.5.sp,
                                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }

                                Spacer(Modifier.height(4.dp))

                                // Configuração fim noturno
                                Text(
                                    text = "Fim do Turno da Noite (Amanhecer):",
                                    color = textSecondary,
                                    fontSize = 9.sp
                                )
                                Row(
                                    modifier = Modifier.padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The end hour choices are fixed single-digit morning hours,
                                    // which is why the chips put a zero in front. Selection again
                                    // is plain equality with nightEndHour.
                                    listOf(5, 6, 7, 8).forEach { hr ->
                                        val sel = hr == nightEndHour
                                        Surface(
                                            modifier = Modifier
                                                .clickable {
                                                    nightEndHour = hr
                                                    ThemePreferencesManager.setNightEndHour(context, hr)
                                                    val effectiveNight = ThemePreferencesManager.resolveEffectiveNightMode(context, systemDark)
                                                    onThemeModeChanged(effectiveNight)
                                                }
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                            shape = RoundedCornerShape(6.dp),
                                            color = if (sel) highlightColor.copy(alpha = 0.25f) else Color.Transparent,
                                            border = BorderStroke(1.dp, if (sel) highlightColor else Color.Gray.copy(alpha = 0.4f))
                                        ) {
                                            // The zero prefix matches the summary row, so these
                                            // chips read 05:00 to 08:00.
                                            Text(
                                                text = "0$hr:00",
                                                color = if (sel) highlightColor else textPrimary,
                                                fontSize = 9.5.sp,
                                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // The label and the action both depend on isNightMode. In the night palette the
                // button forces MANUAL_LIGHT, otherwise MANUAL_DARK, so it always asks for the
                // opposite of what is shown, whatever mode is selected.
                OutlinedButton(
                    onClick = {
                        // Alterna para o modo manual oposto ao tema atual
                        val switchToNight = !isNightMode
                        if (switchToNight) {
                            // Example: with isNightMode false, switchToNight is true and MANUAL_DARK is
                            // applied. The lambda passed as setLocalMode is how the helper updates
                            // this card's remembered themeMode.
                            applyThemeChange(context, systemDark, onThemeModeChanged, setLocalMode = { themeMode = it }, ThemeModePreference.MANUAL_DARK)
                        } else {
                            applyThemeChange(context, systemDark, onThemeModeChanged, setLocalMode = { themeMode = it }, ThemeModePreference.MANUAL_LIGHT)
                        }
                    },
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.testTag("btn_toggle_theme_banner"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = if (isNightMode) "☀️ Forçar Modo Sol" else "🌙 Forçar Modo Noturno",
                        color = highlightColor,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Applies a manual mode from outside the chip row using the same steps as a chip tap. It updates
 * the caller's local state through setLocalMode, stores the mode, resolves the night flag against
 * systemDark and passes it to onThemeModeChanged. A tap vibration and a toast naming the mode come
 * last.
 */
private fun applyThemeChange(
    context: Context,
    systemDark: Boolean,
    onThemeModeChanged: (Boolean) -> Unit,
    setLocalMode: (ThemeModePreference) -> Unit,
    newMode: ThemeModePreference
) {
    // setLocalMode runs first so the badge and chip highlight change along with the stored
    // preference. It is the only way this top-level function can reach the card's remembered
    // state.
    setLocalMode(newMode)
    ThemePreferencesManager.setThemeMode(context, newMode)
    // Like the chip handler, the flag is resolved only after setThemeMode, because the resolver is
    // given no mode argument.
    val effectiveNight = ThemePreferencesManager.resolveEffectiveNightMode(context, systemDark)
    onThemeModeChanged(effectiveNight)
    // Feedback comes last, after the caller already has the new flag.
    HapticFeedbackHelper.vibrateTap(context)
    Toast.makeText(context, "Modo: ${newMode.title}", Toast.LENGTH_SHORT).show()
}
