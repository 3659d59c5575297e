/*
 * Renders a Compose card that compares the caller's daily or weekly earnings with a goal the user
 * sets, and shows a status badge, a progress bar, a gap message and an editor for that goal. The
 * two goals and the selected period live in one private SharedPreferences file. They are read into
 * remembered state on first composition and written back on tab taps, on Save and on preset taps.
 * Target, percentage, colour and difference are all recomputed from that state and the two
 * earnings parameters on every recomposition. Changes to the daily goal are also passed to
 * DailyGoalTrackerManager.setTargetAmount, both from a LaunchedEffect on the input text and
 * directly from the save and preset handlers.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.DarkBackground as DarkBg
import java.util.Locale

/**
 * Name of the one preferences file that holds both goals and the selected period; every read and
 * write in the card goes through it.
 */
private const val PREFS_GOALS = "jarvis_marketing_goals_prefs"
/**
 * Goals are stored as Float and use getFloat and putFloat, while the period key holds an Int tab
 * index.
 */
private const val KEY_DAILY_GOAL = "key_custom_daily_goal"
private const val KEY_WEEKLY_GOAL = "key_custom_weekly_goal"
private const val KEY_GOAL_PERIOD = "key_goal_period_type"

// Core design tokens
private val DarkSurface = Color(0xFF11141C)
/**
 * Used as the progress-bar track, the tab-strip border, and the unfocused text-field and
 * unselected preset borders.
 */
private val DarkSurfaceBorder = Color(0xFF1E2433)
/**
 * Declared internal rather than private, so other files in the same module can use it; here it
 * marks earnings that reach or pass the target.
 */
internal val NeonEmerald = Color(0xFF00FF88) // For above goal
private val TikTokCyan = Color(0xFF00F2FE)
/**
 * Amber applies when progress is at least 70% but the target is not yet reached.
 */
private val AmberGold = Color(0xFFFFB800) // For approaching status
/**
 * Coral applies below 70% of the target.
 */
private val CoralRed = Color(0xFFFF5252) // For insufficient status

/**
 * The two earnings amounts are only read, never changed; the selected period decides which one is
 * compared with which goal.
 */
@Composable
fun MarketingGoalTrackerCard(
    currentEarningsDaily: Double,
    currentEarningsWeekly: Double,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered without keys, so getSharedPreferences runs once each time the card enters
    // composition rather than on every recomposition.
    val prefs = remember {
        context.getSharedPreferences(PREFS_GOALS, Context.MODE_PRIVATE)
    }

    // Period mode tab (0 = Daily, 1 = Weekly)
    var selectedPeriod by remember { mutableIntStateOf(prefs.getInt(KEY_GOAL_PERIOD, 0)) }

    // Fetch custom goals from SharedPreferences persisted storage (Defaults: Daily R$ 250.00, Weekly R$ 1500.00)
    var dailyGoalInput by remember {
        // The stored float is printed with no decimals in Locale.US, so the text holds only digits
        // (the default 250 gives "250"). This matches the digit-only filter on the text field and
        // the preset strings compared in the preset row.
        mutableStateOf(String.format(Locale.US, "%.0f", prefs.getFloat(KEY_DAILY_GOAL, 250.0f)))
    }
    // Works like the daily input, with a default of 1500 shown as "1500".
    var weeklyGoalInput by remember {
        mutableStateOf(String.format(Locale.US, "%.0f", prefs.getFloat(KEY_WEEKLY_GOAL, 1500.0f)))
    }

    // Whether the goal editor panel is open; it is not persisted, so the panel starts closed each
    // time the card enters composition.
    var isEditingGoal by remember { mutableStateOf(false) }

    // Keep the global daily goal tracker in sync with the daily input
    LaunchedEffect(dailyGoalInput) {
        // The effect restarts whenever the daily text changes and also runs on first composition,
        // so the stored daily goal reaches the manager at start-up as well.
        val parsed = dailyGoalInput.toDoubleOrNull()
        // An empty field or "0" is not forwarded, so the manager keeps its last positive value
        // while the user clears the field.
        if (parsed != null && parsed > 0.0) {
            DailyGoalTrackerManager.getInstance(context).setTargetAmount(parsed)
        }
    }

    // Active target values
    val targetAmount = remember(selectedPeriod, dailyGoalInput, weeklyGoalInput) {
        // Recomputed only when the period or either input changes. An unparsable (empty) input
        // or "0" falls back to the same defaults as the preferences and Save, 250 daily and 1500
        // weekly.
        if (selectedPeriod == 0) {
            dailyGoalInput.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 250.0
        } else {
            weeklyGoalInput.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 1500.0
        }
    }

    // Current matching achieved earnings
    val currentEarned = if (selectedPeriod == 0) currentEarningsDaily else currentEarningsWeekly

    // Percentage ratio
    val progressFraction = if (targetAmount > 0) (currentEarned / targetAmount).toFloat().coerceIn(0f, 1f) else 0f
    // This percentage is unclamped and feeds the texts, while progressFraction is clamped to 0..1
    // for the bar; 300 earned against 250 gives 120.0 here but 1.0 for the bar. A zero target
    // gives 0.
    val progressPercentage = if (targetAmount > 0) (currentEarned / targetAmount) * 100.0 else 0.0
    // With a zero target, any non-negative earnings count as above target even though the
    // percentage reads 0.
    val isAboveTarget = currentEarned >= targetAmount
    // Signed gap: positive when over the goal and negative when short; the texts below negate it
    // in the short case so they always print a positive amount.
    val difference = currentEarned - targetAmount

    // Color state customization based on percentage attainment
    val statusColor = when {
        // The above-target check must come first, so 120% shows emerald and not amber; for example
        // 180 of 250 is 72% and shows amber, while 150 of 250 is 60% and shows coral.
        isAboveTarget -> NeonEmerald
        progressPercentage >= 70.0 -> AmberGold
        else -> CoralRed
    }

    // The border alpha rises from 0.5 to 0.8 once the goal is met, so the frame itself signals the
    // status.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("card_marketing_goal_tracker"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DarkSurface),
        border = BorderStroke(
            width = 1.5.dp,
            color = statusColor.copy(alpha = if (isAboveTarget) 0.8f else 0.5f)
        )
    ) {
        // Sections stack from top to bottom: header and badge, period tabs, figures, progress bar,
        // gap message, then the goal editor.
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // ── HEADERS ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side of the header: the status icon in a tinted circle, next to the title
                // and the period subtitle.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(statusColor.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A trophy when the goal is met and a flag otherwise; it is decorative, so
                        // it has no content description.
                        Icon(
                            imageVector = if (isAboveTarget) Icons.Filled.EmojiEvents else Icons.Filled.Flag,
                            contentDescription = null,
                            tint = statusColor,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = "METAS PERSONALIZADAS DE GANHOS",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                        // The subtitle follows the selected tab; any stored period other than 0
                        // reads as weekly here.
                        Text(
                            text = if (selectedPeriod == 0) "Acompanhamento Diário do Turno" else "Acompanhamento Semanal Consolidado",
                            color = Color.Gray,
                            fontSize = 10.sp
                        )
                    }
                }

                // Status exceeded target badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(statusColor.copy(alpha = 0.15f))
                        .border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("goal_status_badge")
                ) {
                    // For 300 earned against 250 the badge reads "ACIMA (+R$ 50,00)"; for 180
                    // against 250 the negated difference gives "ABAIXO (-R$ 70,00)". The pt-BR
                    // locale makes the decimal separator a comma.
                    Text(
                        text = if (isAboveTarget) {
                            String.format(Locale("pt", "BR"), "🚀 ACIMA (+R$ %.2f)", difference)
                        } else {
                            String.format(Locale("pt", "BR"), "⚠️ ABAIXO (-R$ %.2f)", -difference)
                        },
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // ── PERIOD SELECTOR TABS (DAILY / WEEKLY) ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(DarkBg)
                    .border(1.dp, DarkSurfaceBorder, RoundedCornerShape(10.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each label's list index is the period value written to state and preferences, so
                // the order must stay daily first, then weekly.
                listOf("Meta Diária (Turno)", "Meta Semanal (7 Dias)").forEachIndexed { idx, label ->
                    val isSelected = selectedPeriod == idx
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(7.dp))
                            .background(
                                if (isSelected) TikTokCyan.copy(alpha = 0.18f) else Color.Transparent
                            )
                            .clickable {
                                // Setting state triggers an immediate recomposition, and the
                                // asynchronous apply persists the choice so the same tab is
                                // selected the next time the card is composed.
                                selectedPeriod = idx
                                prefs.edit().putInt(KEY_GOAL_PERIOD, idx).apply()
                            }
                            .padding(vertical = 7.dp)
                            .testTag(if (idx == 0) "tab_goal_daily" else "tab_goal_weekly"),
                        contentAlignment = Alignment.Center
                    ) {
                        // The selected tab is drawn in the cyan accent with black weight, and the
                        // other tab in gray with medium weight.
                        Text(
                            text = label,
                            color = if (isSelected) TikTokCyan else Color.Gray,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // ── Progress Breakdown (Achieved vs Target) ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows only the earnings for the active period, in pt-BR formatting.
                Text(
                    text = "Realizado: R$ %.2f".format(Locale("pt", "BR"), currentEarned),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
                // "%%" prints a literal percent sign; a 250 target at 72 percent gives "Alvo: R$
                // 250,00 (72,0%)".
                Text(
                    text = String.format(Locale("pt", "BR"), "Alvo: R$ %.2f (%.1f%%)", targetAmount, progressPercentage),
                    color = statusColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }

            Spacer(modifier = Modifier.height(6.dp))

            // ── Reactive Linear Progress Bar ──
            LinearProgressIndicator(
                progress = { progressFraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .testTag("goal_progress_indicator"),
                color = statusColor,
                trackColor = DarkSurfaceBorder
            )

            Spacer(modifier = Modifier.height(10.dp))

            // ── Descriptive Gap Message Card ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(statusColor.copy(alpha = 0.08f))
                    .border(1.dp, statusColor.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                    .padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A check icon once the goal is met, and a trending-up icon while below it.
                    Icon(
                        imageVector = if (isAboveTarget) Icons.Filled.CheckCircle else Icons.Filled.TrendingUp,
                        contentDescription = null,
                        tint = statusColor,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (isAboveTarget) {
                            // In the met case the positive difference is printed as the surplus
                            // over the target.
                            String.format(
                                Locale("pt", "BR"),
                                "Meta batida! Você faturou R$ %.2f a mais que o alvo estabelecido.",
                                difference
                            )
                        } else {
                            // The remaining share is 100 minus the unclamped percentage; 180 of
                            // 250 gives "Faltam R$ 70,00 (28,0%) para atingir o objetivo do dia".
                            String.format(
                                Locale("pt", "BR"),
                                "Faltam R$ %.2f (%.1f%%) para atingir o objetivo %s.",
                                -difference,
                                100.0 - progressPercentage,
                                if (selectedPeriod == 0) "do dia" else "da semana"
                            )
                        },
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 15.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // ── Custom Target Settings Trigger & Expand Panel ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label names whichever goal the editor below will change.
                Text(
                    text = if (selectedPeriod == 0) "Ajustar Meta Diária (R$):" else "Ajustar Meta Semanal (R$):",
                    color = Color.LightGray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // This toggle only flips the panel flag; nothing is saved here.
                Text(
                    text = if (isEditingGoal) "Ocultar Edição" else "Alterar Valor ✏️",
                    color = TikTokCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        isEditingGoal = !isEditingGoal
                    }
                )
            }

            // The panel animates in and out with isEditingGoal and always edits the goal of the
            // currently selected tab.
            AnimatedVisibility(visible = isEditingGoal) {
                Column(modifier = Modifier.padding(top = 10.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // One field serves both goals. Its value and its writes are routed by
                        // selectedPeriod, so switching tabs while editing shows the other goal's
                        // text.
                        OutlinedTextField(
                            value = if (selectedPeriod == 0) dailyGoalInput else weeklyGoalInput,
                            onValueChange = { newVal ->
                                // Allow only numerical values
                                val filtered = newVal.filter { it.isDigit() }
                                if (selectedPeriod == 0) {
                                    // Only the in-memory text changes here. For the daily goal the
                                    // LaunchedEffect passes positive values to the manager, but
                                    // nothing reaches preferences until Save or a preset tap.
                                    dailyGoalInput = filtered
                                } else {
                                    weeklyGoalInput = filtered
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp)
                                .testTag("input_custom_goal_amount"),
                            placeholder = { Text("0") },
                            prefix = { Text("R$ ") },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = DarkBg,
                                unfocusedContainerColor = DarkBg,
                                focusedBorderColor = NeonEmerald,
                                unfocusedBorderColor = DarkSurfaceBorder
                            ),
                            shape = RoundedCornerShape(10.dp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )

                        // Save parses the current field. Empty text or a zero falls back to the
                        // period default, so saving an empty daily field stores 250 and sends 250
                        // to the manager.
                        Button(
                            onClick = {
                                val currentVal = if (selectedPeriod == 0) dailyGoalInput else weeklyGoalInput
                                val parsed = currentVal.toDoubleOrNull()?.takeIf { it > 0.0 } ?: (if (selectedPeriod == 0) 250.0 else 1500.0)

                                if (selectedPeriod == 0) {
                                    // Daily saves go both to preferences and to the manager.
                                    prefs.edit().putFloat(KEY_DAILY_GOAL, parsed.toFloat()).apply()
                                    // ── Update global daily goal tracker manager ──
                                    com.example.DailyGoalTrackerManager.getInstance(context).setTargetAmount(parsed)
                                } else {
                                    // The weekly goal is kept only in preferences and the local
                                    // state; no manager call is made for it.
                                    prefs.edit().putFloat(KEY_WEEKLY_GOAL, parsed.toFloat()).apply()
                                }
                                
                                isEditingGoal = false
                                val label = if (selectedPeriod == 0) "diária" else "semanal"
                                Toast.makeText(context, "Meta $label de R$ ${"%.2f".format(Locale("pt", "BR"), parsed)} salva com sucesso!", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.height(52.dp).testTag("btn_save_custom_goal"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = NeonEmerald,
                                contentColor = Color.Black
                            )
                        ) {
                            Text("Salvar")
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Valores Rápidos:", color = Color.Gray, fontSize = 10.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Quick select presets
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The presets are plain digit strings, in the same format the inputs hold,
                        // so an equal value compares as equal text.
                        val presets = if (selectedPeriod == 0) listOf("150", "200", "250", "350") else listOf("1000", "1500", "2000", "2500")
                        // A preset is highlighted when the current input text exactly equals it.
                        // This is a string comparison, so "0250" would not highlight "250".
                        presets.forEach { presetVal ->
                            val isEqual = (if (selectedPeriod == 0) dailyGoalInput else weeklyGoalInput) == presetVal
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (isEqual) NeonEmerald.copy(alpha = 0.2f) else DarkBg)
                                    .border(1.dp, if (isEqual) NeonEmerald else DarkSurfaceBorder, RoundedCornerShape(6.dp))
                                    .clickable {
                                        // Unlike typing, a preset tap sets the text and persists
                                        // it at once, and for the daily goal it also updates the
                                        // manager, with no Save needed; the editor stays open.
                                        if (selectedPeriod == 0) {
                                            dailyGoalInput = presetVal
                                            prefs.edit().putFloat(KEY_DAILY_GOAL, presetVal.toFloat()).apply()
                                            // ── Update global daily goal tracker manager immediately ──
                                            com.example.DailyGoalTrackerManager.getInstance(context).setTargetAmount(presetVal.toDouble())
                                        } else {
                                            weeklyGoalInput = presetVal
                                            prefs.edit().putFloat(KEY_WEEKLY_GOAL, presetVal.toFloat()).apply()
                                        }
                                        // ",00" is appended literally because every preset is a
                                        // whole number.
                                        Toast.makeText(context, "Meta definida para R$ ${presetVal},00", Toast.LENGTH_SHORT).show()
                                    }
                                    .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Selected presets use emerald text with black weight, and the
                                // others use light gray with bold weight.
                                Text(
                                    text = "R$ $presetVal",
                                    color = if (isEqual) NeonEmerald else Color.LightGray,
                                    fontSize = 10.sp,
                                    fontWeight = if (isEqual) FontWeight.Black else FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
