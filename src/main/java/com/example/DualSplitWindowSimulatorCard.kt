/*
 * Renders a demo card where the user picks one of three fixed delivery-pair scenarios and sees how
 * two apps would share a split screen, with a tactical HUD between them. All displayed data comes
 * from the remembered scenarios list. The only mutable state is the selected index and an
 * acceptance flag, both held in Compose state, so changing either recomposes the card. Every
 * section reads the same currentScenario, which keeps the header badge, tab highlight, window
 * emulation, route text and button styling consistent with each other. The two buttons send the
 * chosen pair to the split-screen coordinator, or play vibration plus a spoken and toasted alert.
 */
package com.example

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Splitscreen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.DarkSurfaceElevated as darkCardElevated
import java.util.Locale

/**
 * Stateless toward its caller: the only parameter is the modifier, which is applied first on the
 * outer card, ahead of the card's own width, padding, border and test tag.
 */
@Composable
fun DualSplitWindowSimulatorCard(
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because CompositionLocals cannot be read
    // inside onClick lambdas. Both button handlers close over this value when they run later.
    val context = LocalContext.current
    
    // Demo scenarios shown by the simulator
    val scenarios = remember {
        // remember with no keys builds this list once and reuses it across recompositions; plain
        // remember does not survive a configuration change. Values are stored, not derived:
        // totalRevenue is written by hand (19.50 + 21.00 = 40.50 in the first entry), so edits to
        // one value must be kept consistent manually. List order matters, because the tab labels
        // are chosen by position, not from these fields.
        listOf(
            SplitScenario(
                id = 1,
                title = "💎 Cenário Diamante (Mesmo Corredor)",
                description = "Av. Paulista -> Consolação (iFood + 99Food)",
                topAppName = "iFood Entregas",
                topPackage = "com.ifood.entregador",
                topRestaurant = "Madero Container Paulista",
                topPickup = "Av. Paulista, 1200",
                topDropoff = "R. Augusta, 1800",
                topValue = 19.50,
                topDistanceKm = 3.2,
                bottomAppName = "99Food Driver",
                bottomPackage = "com.didiglobal.driver",
                bottomRestaurant = "Outback Pátio Paulista",
                bottomPickup = "R. Treze de Maio, 1947",
                bottomDropoff = "R. Bela Cintra, 1100",
                bottomValue = 21.00,
                bottomDistanceKm = 3.6,
                totalRevenue = 40.50,
                netProfit = 38.20,
                haversineMeters = 280,
                extraMinutes = 1.4,
                alignmentDeg = 12.0f,
                isApproved = true,
                reason = "🟢 DESVIO MÍNIMO (+280m)",
                badgeColor = Color(0xFF00FF88),
                detailedDescription = "As duas coletas distam 450m e entregas distam 280m no mesmo sentido viário. Lucro líquido: R$ 38,20 em 22 min."
            ),
            SplitScenario(
                id = 2,
                title = "🟡 Cenário Transversal (Ruas Paralelas)",
                description = "Jardins -> Itaim Bibi (iFood + Rappi)",
                topAppName = "iFood Entregas",
                topPackage = "com.ifood.entregador",
                topRestaurant = "Pão de Açúcar Express",
                topPickup = "Al. Santos, 980",
                topDropoff = "R. Haddock Lobo, 1300",
                topValue = 16.00,
                topDistanceKm = 2.8,
                bottomAppName = "Rappi Entregador",
                bottomPackage = "com.grability.rappi.entregador",
                bottomRestaurant = "Bullguer Jardins",
                bottomPickup = "R. Bela Cintra, 1900",
                bottomDropoff = "Al. Lorena, 1500",
                bottomValue = 17.50,
                bottomDistanceKm = 3.1,
                totalRevenue = 33.50,
                netProfit = 31.10,
                haversineMeters = 650,
                extraMinutes = 3.2,
                alignmentDeg = 28.0f,
                isApproved = true,
                reason = "🟡 DESVIO MODERADO (+650m)",
                badgeColor = Color(0xFFFFB800),
                detailedDescription = "Ruas paralelas na mesma região gastronômica. Desvio aceitável de 3 min extras sem violar o SLA de comida quente."
            ),
            SplitScenario(
                id = 3,
                title = "🛑 Cenário de Bloqueio (Contra-fluxo)",
                description = "Santana (Zona Norte) vs Moema (Zona Sul)",
                topAppName = "iFood Entregas",
                topPackage = "com.ifood.entregador",
                topRestaurant = "Habib's Santana",
                topPickup = "Av. Cruzeiro do Sul, 2000",
                topDropoff = "R. Voluntários da Pátria, 1500",
                topValue = 18.00,
                topDistanceKm = 4.0,
                bottomAppName = "99Food Driver",
                bottomPackage = "com.didiglobal.driver",
                bottomRestaurant = "Pizzaria Moema",
                bottomPickup = "Av. Moema, 450",
                bottomDropoff = "Al. dos Maracatins, 800",
                bottomValue = 22.00,
                bottomDistanceKm = 4.5,
                totalRevenue = 40.00,
                netProfit = 22.50,
                haversineMeters = 4850,
                extraMinutes = 24.0,
                alignmentDeg = 175.0f,
                isApproved = false,
                reason = "🔴 REJEITADO PELO MOTOR (-4.8km)",
                badgeColor = Color(0xFFFF5252),
                detailedDescription = "Divergência de rotas de 175° (direções opostas). Desvio causaria atraso grave e cancelamento pelo cliente."
            )
        )
    }

    // Starts at 0, so the first scenario is shown on entry. It is only written by the tab click
    // handler with indices from forEachIndexed over this same list. That keeps it within the
    // list's bounds, so the lookup below cannot go out of range.
    var selectedScenarioIndex by remember { mutableIntStateOf(0) }
    // Recomputed on every recomposition rather than stored. Reading selectedScenarioIndex here
    // makes the whole card recompose when a tab is tapped, so every section picks up the new
    // scenario together.
    val currentScenario = scenarios[selectedScenarioIndex]
    
    // Set to true by the second button and cleared when its run fails or whenever a tab is tapped,
    // so switching scenarios always starts in the not-yet-accepted state.
    var isSimulatingAcceptance by remember { mutableStateOf(false) }

    // The border uses the same 22dp rounded shape as the card, so the outline follows the card's
    // corners instead of drawing a square frame around them.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .border(
                width = 1.5.dp,
                color = Color(0xFF00D2FF).copy(alpha = 0.6f),
                shape = RoundedCornerShape(22.dp)
            )
            .testTag("dual_split_window_simulator_card"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = darkCardElevated)
    ) {
        // All header, tab, window, route and button sections stack inside this column, sharing its
        // 16dp inner padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left group of the header, holding the icon and the two title lines. SpaceBetween
                // on the parent row pushes the status badge to the far right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // clip comes before background in the chain, so the tinted fill is painted
                    // inside the circle rather than as a square.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF00D2FF).copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // contentDescription is null because the icon is decorative; accessibility
                        // services skip it and read the title text instead.
                        Icon(
                            imageVector = Icons.Default.Splitscreen,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF00D2FF)
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // Fixed title text that does not change with the scenario.
                        Text(
                            text = "SIMULADOR DE TELA DIVIDIDA NO GUIDÃO",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                        // Static subtitle; the split proportions it names appear only in this text
                        // and in the pane labels further down.
                        Text(
                            text = "50% Topo (App 1) + 50% Base (App 2) + HUD Tático",
                            color = Color(0xFF00D2FF),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                
                // Status badge. The fill is badgeColor at 20% alpha, while the border and text use
                // it at full strength, so the color always matches the selected scenario.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = currentScenario.badgeColor.copy(alpha = 0.2f),
                    border = BorderStroke(1.dp, currentScenario.badgeColor)
                ) {
                    // Chooses the label from isApproved alone; the longer reason string is shown
                    // only in the route card below.
                    Text(
                        text = if (currentScenario.isApproved) "APROVADO" else "BLOQUEADO",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = currentScenario.badgeColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // Scenario Selector Tabs
            Text(
                text = "SELECIONE O CENÁRIO DE CORRIDA:",
                color = Color(0xFF94A3B8),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Tab row. spacedBy puts a 6dp gap between tabs, and weight on each tab divides the
            // remaining width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One tab per list entry. Adding a scenario adds a tab automatically, but its
                // title still comes from the positional when below.
                scenarios.forEachIndexed { index, scn ->
                    val isSelected = selectedScenarioIndex == index
                    // A selected tab is tinted with that scenario's own badgeColor; unselected
                    // tabs share one neutral fill, so only the active tab is colored.
                    val fill = if (isSelected) scn.badgeColor.copy(alpha = 0.2f) else Color(0xFF0F172A)
                    // Same rule for the outline: badgeColor when selected, a neutral stroke
                    // otherwise.
                    val stroke = if (isSelected) scn.badgeColor else Color(0xFF334155)
                    
                    // weight(1f) is available because this sits in the Row's scope. With three
                    // scenarios, each tab gets a third of the row width after the two 6dp gaps.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { 
                                // Both writes happen in the same click event, so they produce a
                                // single recomposition showing the new scenario in its unaccepted
                                // state.
                                selectedScenarioIndex = index
                                isSimulatingAcceptance = false
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = fill,
                        border = BorderStroke(1.dp, stroke)
                    ) {
                        // Inner column centers the tab title over its subtitle.
                        Column(
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The title is chosen by index, not by scenario data: 0 and 1 get
                            // their own labels, and every index from 2 upward falls into the else
                            // branch and shows the conflict label.
                            Text(
                                text = when(index) {
                                    0 -> "💎 Diamante"
                                    1 -> "🟡 Transversal"
                                    else -> "🛑 Conflito"
                                },
                                color = if (isSelected) Color.White else Color(0xFF94A3B8),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Approved scenarios show their detour, for example haversineMeters
                            // 280 gives "+280m". Rejected ones ignore the distance and show the
                            // block word.
                            Text(
                                text = if (scn.isApproved) "+${scn.haversineMeters}m" else "Bloqueio",
                                color = scn.badgeColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(14.dp))
            
            // WINDOW BOX (The Visual Split-Screen Emulation)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFF030712))
                    .border(
                        width = 2.dp,
                        color = Color(0xFF1E293B),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Stacks the upper pane, the HUD and the lower pane vertically. Each takes the
                // full width, and its height follows its content.
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Top app (50%)
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF180A0A),
                        border = BorderStroke(1.2.dp, Color(0xFFEA1D2C).copy(alpha = 0.7f))
                    ) {
                        // Upper pane body: a header row with the app name and fare, then the
                        // pickup and drop-off lines.
                        Column(
                            modifier = Modifier.padding(10.dp)
                        ) {
                            // SpaceBetween puts the app name on the left and the fare at the right
                            // edge.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The 8dp dot is clipped to a circle before its fill, the same
                                    // order used for the header icon background.
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(Color(0xFFEA1D2C))
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // uppercase() with no argument is locale-invariant in Kotlin,
                                    // so the label does not change with the device language.
                                    Text(
                                        text = "${currentScenario.topAppName.uppercase()} (SUPERIOR - 50%)",
                                        color = Color(0xFFEA1D2C),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                // Locale.US fixes a dot decimal separator with two places, so
                                // topValue 19.5 renders as "R$ 19.50" on any device locale.
                                Text(
                                    text = "R$ ${String.format(Locale.US, "%.2f", currentScenario.topValue)}",
                                    color = Color(0xFF00FF88),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // Shows the restaurant name as the pickup; the separate topPickup
                            // street field is not shown here.
                            Text(
                                text = "🏪 Coleta: ${currentScenario.topRestaurant}",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The distance uses Double's default toString, so 3.2 renders as "3.2"
                            // and 4.0 renders as "4.0" with no fixed precision.
                            Text(
                                text = "📍 Entrega: ${currentScenario.topDropoff} • ${currentScenario.topDistanceKm} km",
                                color = Color(0xFF94A3B8),
                                fontSize = 10.sp
                            )
                        }
                    }
                    
                    // Central tactical HUD between the two apps
                    Spacer(modifier = Modifier.height(6.dp))
                    // HUD strip between the two panes. Its border takes badgeColor, so an approved
                    // or blocked scenario is visible here as well as in the badge.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF0B132B),
                        border = BorderStroke(1.5.dp, currentScenario.badgeColor)
                    ) {
                        // Two rows: combined revenue and profit on top, then detour and heading
                        // below.
                        Column(
                            modifier = Modifier.padding(8.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Diamond icon for approved scenarios, block icon otherwise,
                                    // tinted with the scenario color.
                                    Icon(
                                        imageVector = if (currentScenario.isApproved) Icons.Default.Diamond else Icons.Default.Block,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = currentScenario.badgeColor
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // totalRevenue is read as stored, not summed from the two
                                    // fares. For the first scenario it reads "HUD CENTRAL: R$
                                    // 40.50".
                                    Text(
                                        text = "HUD CENTRAL: R$ ${String.format(Locale.US, "%.2f", currentScenario.totalRevenue)}",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                // netProfit also comes straight from the scenario and uses the
                                // same US two-decimal format, for example 38.2 gives "38.20".
                                Text(
                                    text = "Lucro Líq: R$ ${String.format(Locale.US, "%.2f", currentScenario.netProfit)}",
                                    color = Color(0xFF00FF88),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            Spacer(modifier = Modifier.height(3.dp))
                            // Top alignment keeps both texts anchored to the first line if the
                            // detour text wraps.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The plus sign is always added, including for blocked scenarios:
                                // the third entry renders "+4850m (+24.0 min)". extraMinutes uses
                                // the default Double formatting.
                                Text(
                                    text = "Desvio Haversine: +${currentScenario.haversineMeters}m (+${currentScenario.extraMinutes} min)",
                                    color = currentScenario.badgeColor,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // toInt truncates toward zero, so 175.0f shows as 175 and a value
                                // like 28.9f would show as 28.
                                Text(
                                    text = "Azimute: ${currentScenario.alignmentDeg.toInt()}°",
                                    color = Color(0xFF00D2FF),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // Bottom app (50%)
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1A1608),
                        border = BorderStroke(1.2.dp, Color(0xFFFFB800).copy(alpha = 0.7f))
                    ) {
                        // Lower pane body. It mirrors the upper pane's layout but reads the
                        // bottom* fields and uses its own accent color.
                        Column(
                            modifier = Modifier.padding(10.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Accent dot for the lower app; it uses the same
                                    // clip-then-background order as the upper pane.
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(Color(0xFFFFB800))
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // Same locale-invariant uppercase as the upper label, with the
                                    // lower-half suffix.
                                    Text(
                                        text = "${currentScenario.bottomAppName.uppercase()} (INFERIOR - 50%)",
                                        color = Color(0xFFFFB800),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Black
                                    )
                                }
                                // The same Locale.US two-decimal format, for example 21.0 gives
                                // "R$ 21.00".
                                Text(
                                    text = "R$ ${String.format(Locale.US, "%.2f", currentScenario.bottomValue)}",
                                    color = Color(0xFF00FF88),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            // As in the upper pane, the restaurant stands in for the pickup
                            // address.
                            Text(
                                text = "🏪 Coleta: ${currentScenario.bottomRestaurant}",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // bottomDistanceKm is also printed with default Double formatting, for
                            // example 3.6 gives "3.6".
                            Text(
                                text = "📍 Entrega: ${currentScenario.bottomDropoff} • ${currentScenario.bottomDistanceKm} km",
                                color = Color(0xFF94A3B8),
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            
            // Detail Sequence Description
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0B101D)),
                border = BorderStroke(1.dp, Color(0xFF1E293B))
            ) {
                // Route card. Its content depends entirely on the isApproved branch below.
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(
                        text = "ROTA DE EXECUÇÃO OTIMIZADA PELO MOTOR:",
                        color = Color(0xFF64748B),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Approved scenarios list a four-step plan: both pickups first, then both
                    // drop-offs in top-then-bottom order. Rejected scenarios get a single blocked
                    // line instead.
                    if (currentScenario.isApproved) {
                        // Step one always uses the upper app's restaurant, so the upper order is
                        // shown as collected first.
                        Text(
                            text = "1. Coletar no ${currentScenario.topRestaurant} (${currentScenario.topAppName})",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp
                        )
                        Text(
                            text = "2. Coletar no ${currentScenario.bottomRestaurant} (${currentScenario.bottomAppName}) - Desvio: +180m",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp
                        )
                        // The first drop-off is the upper app's destination, which matches the
                        // upper pickup coming first.
                        Text(
                            text = "3. Entregar em ${currentScenario.topDropoff}",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp
                        )
                        // The final step repeats the scenario's haversineMeters, so it matches the
                        // HUD detour figure, for example "+280m".
                        Text(
                            text = "4. Entregar em ${currentScenario.bottomDropoff} - Desvio final: +${currentScenario.haversineMeters}m",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp
                        )
                    } else {
                        // reason already carries its own emoji prefix, so the line reads the
                        // blocked marker followed by that full reason text.
                        Text(
                            text = "❌ CORRIDA BLOQUEADA: ${currentScenario.reason}",
                            color = Color(0xFFFF5252),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // ACTION BUTTONS
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Button 1: Launch actual split-screen on device
                Button(
                    onClick = {
                        val coordinator = SplitScreenDualRadarCoordinator.getInstance(context)
                        val simulatedPair = SplitScreenAppPair(
                            id = "pair_sim_${currentScenario.id}",
                            displayName = "${currentScenario.topAppName} + ${currentScenario.bottomAppName}",
                            topPackage = currentScenario.topPackage,
                            topAppName = currentScenario.topAppName,
                            bottomPackage = currentScenario.bottomPackage,
                            bottomAppName = currentScenario.bottomAppName,
                            description = "Par ativado via simulador no guidão"
                        )
                        try {
                            // The pair was built fresh from the current scenario just above, with
                            // an id like "pair_sim_1". Vibration runs first, so if it throws, the
                            // launch below is skipped and control goes to the catch.
                            HapticFeedbackHelper.vibrateSuccess(context)
                            // Hands the pair's two packages to the coordinator, using the context
                            // captured during composition.
                            coordinator.launchSplitScreenPair(context, simulatedPair)
                        } catch (e: Exception) {
                            // Runs only when vibration or the launch throws, and says so.
                            Toast.makeText(context, "Falha ao ativar tela dividida: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .testTag("btn_trigger_real_split"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
                ) {
                    // Decorative icon, with the same null description rule as the header icon.
                    Icon(
                        imageVector = Icons.Default.Splitscreen,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Fixed label; unlike the second button, this one does not change with
                    // approval.
                    Text(
                        text = "Ativar Split",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // Button 2: Full Simulator run
                Button(
                    onClick = {
                        isSimulatingAcceptance = true
                        try {
                            // The acceptance flag is set before this try block; an exception from
                            // vibration, speech or the toast clears it and is reported below.
                            HapticFeedbackHelper.vibrateSuccess(context)
                            // Trigger local Voice Alert as part of demonstration
                            val textVoice = if (currentScenario.isApproved) {
                                "Combo aprovado de R$ ${String.format(Locale.US, "%.2f", currentScenario.totalRevenue)}. Coleta um no ${currentScenario.topRestaurant}. Desvio de apenas ${currentScenario.haversineMeters} metros."
                            } else {
                                "Atenção: Corrida descartada por desvio excessivo no sentido oposto."
                            }
                            // The spoken sentence depends on approval. For the first scenario it
                            // includes "R$ 40.50" and "280 metros"; a blocked scenario uses one
                            // fixed warning sentence.
                            TextToSpeechManager.getInstance(context).speakVoiceAlert(textVoice)
                            // The toast repeats the exact spoken sentence with a lightning prefix
                            // and uses the long duration, so the message can be read as well as
                            // heard.
                            Toast.makeText(context, "⚡ $textVoice", Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            isSimulatingAcceptance = false
                            Toast.makeText(context, "Falha ao simular aceite: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .testTag("btn_simulate_accept_combo"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (currentScenario.isApproved) Color(0xFF059669) else Color(0xFFDC2626)
                    )
                ) {
                    // The icon follows approval: a check for approved, a block sign for rejected,
                    // matching the button color chosen above.
                    Icon(
                        imageVector = if (currentScenario.isApproved) Icons.Default.CheckCircle else Icons.Default.Block,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The label switches with the same isApproved flag as the button color and
                    // icon, so all three always agree.
                    Text(
                        text = if (currentScenario.isApproved) "Simular Aceite" else "Testar Bloqueio",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
