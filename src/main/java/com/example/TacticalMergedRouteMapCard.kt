/*
 * Renders a Compose card that lets the user pick one of three fixed route scenarios and shows a
 * schematic two-drop map plus figures for the chosen one. The only mutable state is the selected
 * index. Chip clicks write it, recomposition re-reads the current scenario, and every text label
 * reads its fields from that scenario. The map geometry is fixed fractions of the canvas size and
 * is the same for every scenario. Only the dashed second leg changes over time, through an
 * infinitely repeating alpha animation that runs independently of the selection.
 */
package com.example

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.NeonEmerald as neonGreen
import com.example.radar.ui.theme.TextMuted as textMuted
import com.example.radar.ui.theme.TextPrimary as textLight

/**
 * Private palette constants shared by the header, chips, canvas strokes and HUD badges; other
 * colours used here are referenced by name from outside this file.
 */
private val CyberCyan = Color(0xFF00D2FF)
private val CyberGold = Color(0xFFFFD700)
private val RedDetour = Color(0xFFFF5252)
private val CardSurface = Color(0xFF13131D)
private val CardBorder = Color(0xFF232335)

/**
 * Stateless toward its caller apart from the modifier. The caller's modifier comes first in the
 * chain, so fillMaxWidth and the test tag are applied after anything the caller adds.
 */
@Composable
fun TacticalMergedRouteMapCard(modifier: Modifier = Modifier) {
    // Uses plain remember rather than saveable state, so the selection resets to the first
    // scenario whenever this composable leaves composition or the activity is recreated.
    var selectedScenarioIndex by remember { mutableIntStateOf(0) }
    
    // Predefined tactical routing scenarios
    val scenarios = remember {
        // Remembered so the list is built once per composition instance. Its order defines the
        // chip order and the index range (0 to 2) that selectedScenarioIndex can take.
        listOf(
            RouteScenario("Shopping Paulista", "iFood", "Bela Vista (3.5 km)", 24.50, "99 Food", "Jardins (4.1 km)", 19.00, 43.5, 2.7, 800, 4.8),
            RouteScenario("Shopping Eldorado", "iFood", "Pinheiros (2.8 km)", 22.00, "Rappi", "Vila Madalena (3.4 km)", 18.50, 40.5, 2.2, 650, 3.9),
            RouteScenario("Av. Faria Lima", "Uber Flash", "Itaim Bibi (2.1 km)", 17.50, "Zé Delivery", "Vila Olímpia (2.6 km)", 16.00, 33.5, 1.9, 500, 3.4)
        )
    }

    // Always in range, because the index is only ever assigned from forEachIndexed over this same
    // list.
    val currentScenario = scenarios[selectedScenarioIndex]

    // Animated pulse alpha for cyberpunk route line
    val infiniteTransition = rememberInfiniteTransition(label = "pulse_transition")
    // Alpha goes from 0.3 to 1.0 over 1200 ms, then reverses, so one full bright-dim cycle takes
    // 2400 ms. The delegated value is read inside the Canvas draw lambda, so each animation frame
    // triggers a redraw rather than recomposing the whole card.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )

    // The one-pixel-wide gradient border blends from cyan on the left to green on the right, each
    // at 60% alpha.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("tactical_merged_route_map_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            Brush.horizontalGradient(listOf(CyberCyan.copy(alpha = 0.6f), neonGreen.copy(alpha = 0.6f)))
        )
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clip comes before background so the gradient fill follows the 8 dp rounded
                    // corners. The border uses the same shape so its outline matches the clipped
                    // area.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Brush.linearGradient(listOf(CyberCyan.copy(alpha = 0.2f), neonGreen.copy(alpha = 0.2f))))
                            .border(1.dp, CyberCyan.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Map,
                            contentDescription = "Mapa Tático",
                            modifier = Modifier.size(20.dp),
                            tint = CyberCyan
                        )
                    }
                    // Sets the fixed gap between the icon tile and the title column.
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            text = "MAPA TÁTICO DE ROTAS MESCLADAS",
                            color = textLight,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                        Text(
                            text = "Visualização da sobreposição e economia de trajeto",
                            color = textMuted,
                            fontSize = 10.sp
                        )
                    }
                }

                // Km savings badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(neonGreen.copy(alpha = 0.15f))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "-43% KM",
                        color = neonGreen,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // The vertical spacers (12, 14 and 12 dp) separate the header, chip row, map box and
            // figures row.
            Spacer(modifier = Modifier.height(12.dp))

            // Scenario selector row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip takes weight 1f, so the three chips split the row width equally
                // regardless of label length.
                scenarios.forEachIndexed { index, scenario ->
                    val isSelected = (index == selectedScenarioIndex)
                    // Modifier order matters here. Clip precedes background and border so both
                    // follow the rounded shape. Clickable precedes padding, so the whole chip,
                    // padding included, is the tap target.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) Color(0xFF1E2638) else Color(0xFF151522))
                            .border(1.dp, if (isSelected) CyberCyan else CardBorder, RoundedCornerShape(8.dp))
                            .clickable { selectedScenarioIndex = index }
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The replace shortens any hub name containing "Shopping " to "Shop. " so
                        // it has a better chance of fitting on the single allowed line.
                        Text(
                            text = scenario.hubName.replace("Shopping ", "Shop. "),
                            color = if (isSelected) CyberCyan else textMuted,
                            fontSize = 9.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1
                        )
                    }
                }
            }

            // Adds the gap between the chip row and the map box.
            Spacer(modifier = Modifier.height(14.dp))

            // Draw the Cyber grid Canvas
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF090B10))
                    .border(1.dp, CardBorder, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Sized to match the enclosing 160 dp box. All drawing below is in pixels, with
                // node positions expressed as fractions of the measured width and height so the
                // layout stretches with the card.
                Canvas(modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                ) {
                    // Pixel width of the canvas.
                    val w = size.width
                    val h = size.height

                    // Cyber grid backdrop
                    val gridSpacing = 28f
                    // Grid spacing is 28 pixels, not dp, so the cell count depends on screen
                    // density. For example, a 300 px wide canvas gets vertical lines at 0, 28, …
                    // 280, which is 11 lines. The strict less-than means no line is drawn on the
                    // right edge.
                    var x = 0f
                    while (x < w) {
                        drawLine(
                            color = Color(0xFF141824),
                            start = Offset(x, 0f),
                            end = Offset(x, h),
                            strokeWidth = 1f
                        )
                        // Advances by exactly the spacing, so a non-positive width draws nothing.
                        x += gridSpacing
                    }
                    // Horizontal pass, same rule. At density 2 the 160 dp height is 320 px, giving
                    // lines at 0 through 308, which is 12 lines.
                    var y = 0f
                    while (y < h) {
                        drawLine(
                            color = Color(0xFF141824),
                            start = Offset(0f, y),
                            end = Offset(w, y),
                            strokeWidth = 1f
                        )
                        y += gridSpacing
                    }

                    // Coordinates Layout
                    val hubPos = Offset(w * 0.20f, h * 0.50f)
                    // Fixed relative positions. With w=300 and h=320, the hub sits at (60,160),
                    // the first destination at (195,89.6) and the second at (246,230.4).
                    val destAPos = Offset(w * 0.65f, h * 0.28f) // Leg 1
                    val destBPos = Offset(w * 0.82f, h * 0.72f) // Leg 2

                    // Route A (Delivery A line - Static high contrast)
                    val pathA = Path().apply {
                        moveTo(hubPos.x, hubPos.y)
                        // The control point (0.4w, 0.32h) lies above the straight
                        // hub-to-first-destination line, which passes y≈0.40h at that x, so the
                        // first leg bows upward.
                        quadraticBezierTo(
                            w * 0.40f, h * 0.32f,
                            destAPos.x, destAPos.y
                        )
                    }
                    // Drawn first and solid, with a rounded cap, so the dashed legs drawn
                    // afterwards sit on top of it where they meet.
                    drawPath(
                        path = pathA,
                        color = neonGreen,
                        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                    )

                    // Route B (Delivery B line - Pulsing dashed Cyan)
                    val pathDeviation = Path().apply {
                        moveTo(destAPos.x, destAPos.y)
                        // The second leg starts at the first destination, not the hub, so the
                        // drawing shows a chained route. The control point (0.75w, 0.45h) bends it
                        // up and to the right of the direct line.
                        quadraticBezierTo(
                            w * 0.75f, h * 0.45f,
                            destBPos.x, destBPos.y
                        )
                    }
                    // Each dash is 12 px on and 8 px off with phase 0. Its colour alpha is taken
                    // from pulseAlpha at every draw, which produces the pulsing effect.
                    drawPath(
                        path = pathDeviation,
                        color = CyberCyan.copy(alpha = pulseAlpha),
                        style = Stroke(
                            width = 3.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                        )
                    )

                    // Return leg to hub (Faded non-computed waste return)
                    val pathWaste = Path().apply {
                        moveTo(destAPos.x, destAPos.y)
                        // The control point (0.5w, 0.8h) is below both endpoints, so this return
                        // curve dips beneath the first leg instead of overlapping it.
                        quadraticBezierTo(
                            w * 0.50f, h * 0.80f,
                            hubPos.x, hubPos.y
                        )
                    }
                    // No cap is given, so the default butt cap applies. Its 8 on, 12 off dash
                    // pattern is sparser than the second leg, keeping it visually secondary.
                    drawPath(
                        path = pathWaste,
                        color = Color(0xFF33334A),
                        style = Stroke(
                            width = 2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 12f), 0f)
                        )
                    )

                    // Combined hub node
                    drawCircle(color = CyberGold.copy(alpha = 0.25f), radius = 16.dp.toPx(), center = hubPos)
                    // Node circles are drawn after all paths so they cover the path ends. In each
                    // pair the 25% alpha halo is drawn before the solid dot so the dot stays on
                    // top.
                    drawCircle(color = CyberGold, radius = 8.dp.toPx(), center = hubPos)

                    // Leg 1 Destination dot
                    drawCircle(color = neonGreen.copy(alpha = 0.25f), radius = 14.dp.toPx(), center = destAPos)
                    // The first-destination halo is 14 dp and its dot 6 dp, smaller than the hub's
                    // 16 dp and 8 dp.
                    drawCircle(color = neonGreen, radius = 6.dp.toPx(), center = destAPos)

                    // Leg 2 Destination dot
                    drawCircle(color = CyberCyan.copy(alpha = 0.25f), radius = 14.dp.toPx(), center = destBPos)
                    // The second destination uses the same radii as the first, in cyan to match
                    // the dashed leg.
                    drawCircle(color = CyberCyan, radius = 6.dp.toPx(), center = destBPos)
                }

                // Overlays / Labels inside canvas box
                Column(modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                ) {
                    // The overlay column and the HUD badge are declared after the Canvas inside
                    // the Box, so they draw over the map.
                    Text(
                        text = "● COLETA ÚNICA: ${currentScenario.hubName}",
                        color = CyberGold,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Formatting with the pt-BR locale uses a comma decimal separator, and "%.2f"
                    // rounds to two places, so a value of 24.5 prints as "24,50".
                    Text(
                        text = "● 1ª ENTREGA (${currentScenario.appAName}): R$ ${String.format(java.util.Locale("pt", "BR"), "%.2f", currentScenario.payoutA)}",
                        color = neonGreen,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // deviationMeters is interpolated as is, so a value of 800 appears as
                    // "(+800m)" after the formatted amount.
                    Text(
                        text = "● 2ª ENTREGA (${currentScenario.appBName}): R$ ${String.format(java.util.Locale("pt", "BR"), "%.2f", currentScenario.payoutB)} (+${currentScenario.deviationMeters}m)",
                        color = CyberCyan,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Fuel economy HUD Badge
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF0F2016))
                        .border(1.dp, neonGreen.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // kmSaved goes through plain string conversion, not the pt-BR formatter, so
                    // 2.7 is shown as "2.7" with a dot.
                    Text(
                        text = "⚡ Economia: ${currentScenario.kmSaved} km poupados",
                        color = neonGreen,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Adds the gap between the map box and the figures row.
            Spacer(modifier = Modifier.height(12.dp))

            // Financial analysis board row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // SpaceBetween pins the first and last figure columns to the card edges and
                // centres the middle one in the remaining space.
                Column {
                    Text(
                        text = "TOTAL FATURADO",
                        color = textMuted,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Same locale formatting as the map labels, so a total of 43.5 renders as "R$
                    // 43,50".
                    Text(
                        text = "R$ ${String.format(java.util.Locale("pt", "BR"), "%.2f", currentScenario.combinedPayout)}",
                        color = CyberGold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                Column {
                    Text(
                        text = "DESVIO DE ROTA",
                        color = textMuted,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Repeats the deviationMeters value shown in the map overlay, here with the
                    // unit spelled out.
                    Text(
                        text = "+${currentScenario.deviationMeters} metros",
                        color = CyberCyan,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                Column {
                    Text(
                        text = "GASOLINA POUPADA",
                        color = textMuted,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // fuelSavedBrl is formatted like the other currency figures, with two decimals
                    // and a comma separator.
                    Text(
                        text = "R$ ${String.format(java.util.Locale("pt", "BR"), "%.2f", currentScenario.fuelSavedBrl)}",
                        color = neonGreen,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}
