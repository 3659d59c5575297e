/*
 * The Finanças tab's own cards. The goal card compares today's and this week's earnings from
 * DailyGoalTrackerManager (fed by accepted trips) with the rider's goals, and the shift card shows
 * today's totals from StartupShiftStorage, with the online time that ShiftOnlineClock counts while
 * the cockpit is open. The milestone card shows SmartMarketingMilestoneManager's savings and funnel
 * and dispatches a stage by hand; the dispatch log card lists MarketingDispatchLogManager's log,
 * exports it with the chart's points as CSV and shares it, or clears it. The growth card lists
 * TrafficGrowthEngineManager's campaigns and strategies and opens a campaign's checkout link. The
 * chart card draws the dispatches' R$/km in a WebView (assets/marketing_chart.html), whose point
 * taps come back through MarketingDashboardBridge.
 */
package com.example

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats with the pt-BR locale, so the decimal separator is a comma and there is no thousands
 * grouping: 1234.5 becomes "R$ 1234,50".
 */
private fun brl(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)
/**
 * One decimal with a comma separator: 12.34 becomes "12,3 km".
 */
private fun km(value: Double) = String.format(Locale("pt", "BR"), "%.1f km", value)

/** Adds a minute of online time to today's shift for each minute the cockpit stays open. */
@Composable
fun ShiftOnlineClock() {
    val context = LocalContext.current
    // Keyed on Unit, so one loop runs for as long as the clock is in composition and is cancelled
    // when it leaves; a partly elapsed minute is never counted.
    LaunchedEffect(Unit) {
        while (true) {
            // The first minute is added only after a full 60 seconds have passed.
            delay(60_000)
            // Reads the stored value and adds 60 on each tick, so the count builds on what is
            // already saved instead of on a counter held in memory.
            StartupShiftStorage.persistOnlineSeconds(context, StartupShiftStorage.loadTodayShift(context).onlineSeconds + 60)
        }
    }
}

@Composable
fun EarningsGoalCard() {
    // The sums are read with plain calls during composition, not observed, so the card shows new
    // earnings only when it is composed again for another reason.
    val tracker = DailyGoalTrackerManager.getInstance(LocalContext.current)
    MarketingGoalTrackerCard(currentEarningsDaily = tracker.todayEarnings(), currentEarningsWeekly = tracker.weeklyEarnings())
}

@Composable
fun ShiftTotalsCard() {
    val palette = LocalCockpitPalette.current
    // Loaded during composition and not observed, so it shows the stored shift as of the card's
    // last composition.
    val shift = StartupShiftStorage.loadTodayShift(LocalContext.current)
    CockpitCard("🏁 Turno de hoje") {
        Text(
            "${brl(shift.earningsBrl)} · ${shift.tripsCount} corrida(s) · ${km(shift.distanceKm)} · ${brl(shift.averageRatePerKm)}/km",
            color = palette.textPrimary
        )
        Text("Tempo online: ${StartupShiftStorage.formatOnlineDuration(shift.onlineSeconds)}", color = palette.textSecondary, fontSize = 12.sp)
        // Shows a placeholder when there are no trips; otherwise only the first five history items
        // are listed.
        if (shift.history.isEmpty()) Text("Nenhuma corrida aceita hoje.", color = palette.textMuted, fontSize = 12.sp)
        shift.history.take(5).forEach { item ->
            Text("${item.time} — ${item.restaurant} (${item.app}) ${brl(item.amount)} · ${item.distance}", color = item.color, fontSize = 12.sp)
        }
    }
}

@Composable
fun SavingsMilestonesCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    // remember runs initialize once when the card enters composition, before metricsState is
    // collected below.
    remember { SmartMarketingMilestoneManager.initialize(context) }
    val metrics by SmartMarketingMilestoneManager.metricsState.collectAsStateWithLifecycle()
    // The funnel is rebuilt only when a new metrics value arrives, not on every recomposition.
    val funnel = remember(metrics) { SmartMarketingMilestoneManager.getMilestoneFunnelList(context) }
    CockpitCard("🎯 Marcos de economia") {
        Text(
            "Combustível poupado: ${brl(metrics.fuelSavedBrl)} · Corridas ruins evitadas: ${metrics.badRidesRejected} · ${km(metrics.kmOptimized)} poupados",
            color = palette.textPrimary
        )
        Text(
            "Lucro líquido: ${brl(metrics.netEarningsBrl)} · Disparos: ${metrics.totalDispatches} · Último: ${metrics.lastDispatchFormatted ?: "—"}",
            color = palette.textSecondary, fontSize = 12.sp
        )
        funnel.forEach { item ->
            val status = when {
                item.isDispatched -> "✅ enviado"
                item.isUnlocked -> "🔓 liberado"
                else -> "🔒 bloqueado"
            }
            Text("${item.title} · $status", color = palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(item.triggerCondition, color = palette.textMuted, fontSize = 11.sp)
            // Locked stages get no button; a stage already sent can be dispatched again.
            if (item.isUnlocked) {
                OutlinedButton(
                    onClick = { SmartMarketingMilestoneManager.dispatchMilestone(context, item.stageKey) },
                    modifier = Modifier.testTag("dispatch_${item.stageKey}")
                ) { Text(if (item.isDispatched) "Disparar de novo" else "Disparar agora") }
            }
        }
    }
}

/** The chart's points: one per dispatch, oldest first. */
private fun campaignPoints(logs: List<MarketingDispatchLog>): List<CampaignDataPoint> =
    logs.reversed().map { CampaignDataPoint("${it.timestampFormatted.take(5)} ${it.scenarioName}", it.profitBrl, it.distanceKm, it.ratePerKm) }

@Composable
fun MarketingDispatchLogCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    // Initializes the log manager once, before its logs are read.
    remember { MarketingDispatchLogManager.initialize(context) }
    // Read straight from the manager; up to ten are listed here, while campaignPoints reverses
    // this same list to give the chart its oldest-first order.
    val logs = MarketingDispatchLogManager.logs
    var message by remember { mutableStateOf<String?>(null) }
    CockpitCard("📨 Histórico de disparos") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exports a copy of the list taken at the click, and shows the returned summary or
            // error text.
            OutlinedButton(onClick = { message = exportAndShare(context, logs.toList()) }) { Text("📤 Exportar CSV") }
            OutlinedButton(onClick = {
                MarketingDispatchLogManager.clearLogs(context)
                message = "Histórico limpo."
            }) { Text("🗑️ Limpar") }
        }
        message?.let { Text(it, color = palette.textSecondary, fontSize = 12.sp) }
        if (logs.isEmpty()) Text("Nenhum disparo registrado.", color = palette.textMuted, fontSize = 12.sp)
        logs.take(10).forEach { log ->
            Text(
                "${log.timestampFormatted} · ${log.scenarioName} · ${brl(log.profitBrl)} · ${km(log.distanceKm)} · ${log.deliveryStatus}",
                color = palette.textPrimary, fontSize = 12.sp
            )
            Text(log.notificationTitle, color = palette.textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Returns the text for the card: the failure reason when the export fails or yields no file, in
 * which case nothing is shared.
 */
private fun exportAndShare(context: Context, logs: List<MarketingDispatchLog>): String {
    val result = MarketingCsvExporter.exportToCsv(context, logs, campaignPoints(logs))
    val file = result.file
    if (!result.success || file == null) return "Falha ao exportar: ${result.errorMessage}"
    // The share sheet opens only after a successful export, with the file wrapped in the
    // exporter's share intent.
    context.startActivity(Intent.createChooser(MarketingCsvExporter.createShareIntent(context, file), "Compartilhar relatório CSV"))
    return "${result.recordsCount} registros exportados (${file.name}) · lucro ${brl(result.totalProfitBrl)} · " +
        "${km(result.totalDistanceKm)} · ${brl(result.averageRatePerKm)}/km"
}

@Composable
fun GrowthCatalogueCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    // initialize runs inside the same remember block that reads the campaigns, so it always
    // precedes the first read, once per composition.
    val campaigns = remember {
        TrafficGrowthEngineManager.initialize(context)
        TrafficGrowthEngineManager.getPaidTrafficCampaigns()
    }
    val strategies = remember { TrafficGrowthEngineManager.getOrganicTrafficStrategies() }
    CockpitCard("🚀 Catálogo de crescimento") {
        Text("Tráfego pago", color = palette.textPrimary, fontWeight = FontWeight.Bold)
        campaigns.forEach { c ->
            Text(c.campaignTitle, color = palette.textPrimary, fontSize = 13.sp)
            Text(
                "${c.channelName} · ${c.dailyBudgetSuggestion} · CTR estimado ${String.format(Locale("pt", "BR"), "%.1f%%", c.estimatedCtr)}",
                color = palette.textSecondary, fontSize = 11.sp
            )
            Text(c.targetPainPoint, color = palette.textMuted, fontSize = 11.sp)
            OutlinedButton(onClick = { openInBrowser(context, c.checkoutUrl) }, modifier = Modifier.testTag("checkout_${c.id}")) {
                Text("Abrir checkout")
            }
        }
        Text("Tráfego orgânico", color = palette.textPrimary, fontWeight = FontWeight.Bold)
        strategies.forEach { s ->
            Text(s.strategyName, color = palette.textPrimary, fontSize = 13.sp)
            Text("${s.platform} · ${s.contentType} · ${s.bestTimeToPost}", color = palette.textSecondary, fontSize = 11.sp)
            Text("“${s.script}” ${s.directAffiliateHook}", color = palette.textMuted, fontSize = 11.sp)
            Text(s.hashtags.joinToString(" "), color = palette.textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * Only the case where no app can open the link is caught; the rider then gets a short toast.
 */
private fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Nenhum navegador instalado.", Toast.LENGTH_SHORT).show()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CampaignChartCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    remember { MarketingDispatchLogManager.initialize(context) }
    // The HTML template is read from assets once and reused on later recompositions.
    val template = remember { context.assets.open("marketing_chart.html").bufferedReader().use { it.readText() } }
    // The points JSON is rebuilt on every composition from the current logs, oldest first, with
    // label, profit, km and rate.
    val points = JSONArray(campaignPoints(MarketingDispatchLogManager.logs.toList()).map {
        JSONObject().put("label", it.label).put("profit", it.profitBrl).put("km", it.distanceKm).put("rate", it.ratePerKm)
    }).toString()
    var selected by remember { mutableStateOf<String?>(null) }
    CockpitCard("📈 Lucro por km dos disparos") {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The chart page needs JavaScript both to draw and to call the bridge.
                    settings.javaScriptEnabled = true
                    // The page calls the bridge off the main thread; the card's state changes on it.
                    addJavascriptInterface(MarketingDashboardBridge { label, profit, distance, rate ->
                        ContextCompat.getMainExecutor(ctx).execute {
                            selected = "$label · lucro ${brl(profit)} · ${km(distance)} · ${brl(rate)}/km"
                        }
                    }, "MarketingBridge")
                }
            },
            update = { view ->
                if (view.tag != points) {
                    view.tag = points
                    // The __POINTS__ placeholder is replaced by the JSON, and the asset base URL
                    // lets the page resolve its files relative to the assets folder.
                    view.loadDataWithBaseURL("file:///android_asset/", template.replace("__POINTS__", points), "text/html", "UTF-8", null)
                }
            },
            modifier = Modifier.fillMaxWidth().height(200.dp)
        )
        // Shows the last tapped point, or a hint until a point has been tapped.
        Text(selected ?: "Toque num ponto do gráfico para ver lucro, km e R$/km.", color = palette.textSecondary, fontSize = 12.sp)
    }
}
