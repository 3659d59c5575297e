/*
 * The "Marketing" section of the Finanças tab: the Meta organic card, then the Meta Ads campaign,
 * the AI sales, the super-automation and the Singularidade cards written here from their helpers.
 * Each card keeps its figures in remembered states that the helpers fill from the backend (admin
 * paths, so they carry the admin token), loads them once on entry and again after its actions.
 * refreshData and refreshStatus are the loaders the AI sales and Pix recovery helpers hand on to;
 * CreativeItemSnippet is one script line of the Singularidade scripts dialog.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.AiDealModel
import com.example.network.AiSalesMetricsData
import com.example.network.HostingerVpsClient
import com.example.network.NetworkModule
import com.example.network.SingularidadeDashboardData
import com.example.network.SuperAutoStatusData
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Uses the pt-BR locale for the decimal comma but has no grouping flag, so 1234.5 prints as "R$
 * 1234,50".
 */
private fun reais(value: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", value)

/**
 * Has no container of its own: the title and the five cards go straight into the caller's layout,
 * in this order, and each card loads its own data on its own.
 */
@Composable
fun MarketingSection() {
    Text("Marketing", color = LocalCockpitPalette.current.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    MetaOrganicControlCard()
    MetaAdsCampaignCard()
    AiSalesCard()
    SuperAutoCard()
    OperacaoSingularidadeCard()
}

/** Campaign status and today's figures from fetchInsights, pause/resume and a new daily budget. */
@Composable
fun MetaAdsCampaignCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every figure lives in a MutableState that is passed as it stands to fetchInsights, so the
    // helper writes the results straight into the card.
    val isActive = remember { mutableStateOf(false) }
    val dailyBudget = remember { mutableDoubleStateOf(0.0) }
    val isLiveApi = remember { mutableStateOf(false) }
    val spendToday = remember { mutableDoubleStateOf(0.0) }
    val clicksToday = remember { mutableIntStateOf(0) }
    val impressionsToday = remember { mutableIntStateOf(0) }
    val cpcAverage = remember { mutableDoubleStateOf(0.0) }
    // Starts true, so the pause/resume button is disabled on the very first frame, before any load
    // has run.
    val isLoading = remember { mutableStateOf(true) }
    var budgetInput by remember { mutableStateOf("") }
    var budgetError by remember { mutableStateOf<String?>(null) }
    // Sets the loading flag and then suspends through fetchInsights; each action runs it
    // afterwards so the card shows the server's figures rather than a local guess.
    val reload: suspend () -> Unit = {
        isLoading.value = true
        fetchInsights(isActive, dailyBudget, isLiveApi, spendToday, clicksToday, impressionsToday, cpcAverage, isLoading)
    }
    // Runs once each time the card enters composition; leaving the tab and coming back loads the
    // figures again.
    LaunchedEffect(Unit) { reload() }

    CockpitCard("📣 Meta Ads") {
        Text(
            "Campanha ${if (isActive.value) "ATIVA" else "PAUSADA"} · ${if (isLiveApi.value) "API Meta ao vivo" else "via servidor"}",
            color = if (isActive.value) palette.emerald else palette.amber, fontWeight = FontWeight.Bold
        )
        Text("Orçamento diário: ${reais(dailyBudget.doubleValue)}", color = palette.textPrimary)
        Text(
            "Gasto hoje: ${reais(spendToday.doubleValue)} · Cliques: ${clicksToday.intValue} · " +
                "Impressões: ${impressionsToday.intValue} · CPC: ${reais(cpcAverage.doubleValue)}",
            color = palette.textSecondary, fontSize = 12.sp
        )
        // Asks for the opposite of the state on screen. isLoading is set before the launch, so a
        // second tap is blocked at once. Inside the coroutine the toggle finishes before the
        // reload starts.
        Button(
            enabled = !isLoading.value,
            onClick = {
                isLoading.value = true
                scope.launch(Dispatchers.Main) { toggleCampaign(!isActive.value, context, isActive, isLoading); reload() }
            }
        ) { Text(if (isActive.value) "Pausar campanha" else "Retomar campanha") }
        OutlinedTextField(
            value = budgetInput,
            onValueChange = { budgetInput = it; budgetError = null },
            label = { Text("Novo orçamento diário (R$)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // A comma becomes a dot, so "25,50" parses as 25.5; text that does not parse, zero and
        // negatives only set the error and send nothing. This button is not disabled while
        // loading, and the input is kept after saving.
        Button(onClick = {
            val budget = budgetInput.replace(',', '.').trim().toDoubleOrNull()
            if (budget == null || budget <= 0.0) {
                budgetError = "Informe um orçamento maior que zero."
            } else {
                // The budget is updated first and reloaded after, in one coroutine, so the reload
                // sees the new value.
                scope.launch(Dispatchers.Main) { updateBudget(budget, context); reload() }
            }
        }) { Text("Salvar orçamento") }
        // Any edit to the field clears the message, through onValueChange above.
        budgetError?.let { Text(it, color = palette.danger, fontSize = 12.sp) }
    }
}

/** Loads the AI sales metrics and the closed deals into the card's states, on the given scope. */
internal fun refreshData(
    scope: CoroutineScope,
    isLoadingMetrics: MutableState<Boolean>,
    metrics: MutableState<AiSalesMetricsData>,
    isAiActive: MutableState<Boolean>,
    recentDeals: MutableState<List<AiDealModel>>
) {
    // Set before the launch so the loading state shows at once; the function itself returns right
    // away, without waiting for the requests.
    isLoadingMetrics.value = true
    scope.launch(Dispatchers.Main) {
        try {
            val status = fetchStatusResponse()
            // The data is used only when the response was successful and has a body; otherwise
            // metrics and the switch keep their values. isAiActive mirrors the server's enabled
            // flag.
            status.body()?.data?.takeIf { status.isSuccessful }?.let {
                metrics.value = it
                isAiActive.value = it.enabled
            }
            // Deals are requested even when the status response failed. An exception from the
            // status call, however, skips this request.
            val deals = fetchDealsResponse()
            if (deals.isSuccessful) deals.body()?.deals?.let { recentDeals.value = it }
        } catch (e: Exception) {
            // Sem servidor: os números anteriores continuam na tela
        } finally {
            // The finally block clears the flag on success, failure and exception alike.
            isLoadingMetrics.value = false
        }
    }
}

/** AI sales on/off, its metrics and deals, the negotiation simulator and the voice-note test. */
@Composable
fun AiSalesCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoadingMetrics = remember { mutableStateOf(false) }
    val metrics = remember { mutableStateOf(AiSalesMetricsData()) }
    val isAiActive = remember { mutableStateOf(false) }
    val recentDeals = remember { mutableStateOf<List<AiDealModel>>(emptyList()) }
    val simPrompt = remember { mutableStateOf("") }
    val simResponse = remember { mutableStateOf("") }
    val simActionType = remember { mutableStateOf("") }
    val isSimulating = remember { mutableStateOf(false) }
    val voiceFeedback = remember { mutableStateOf("") }
    // The effect only starts refreshData, which launches its own coroutine on scope and returns,
    // so the effect ends at once.
    LaunchedEffect(Unit) { refreshData(scope, isLoadingMetrics, metrics, isAiActive, recentDeals) }

    CockpitCard("🤖 IA Vendedora (WhatsApp)") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (isAiActive.value) "IA ligada 24h" else "IA desligada",
                color = if (isAiActive.value) palette.emerald else palette.textMuted,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The switch does not flip isAiActive itself; it shows whatever that state holds, and
            // the states are handed to toggleAiSalesOnVps along with the new value.
            Switch(
                checked = isAiActive.value,
                onCheckedChange = { on -> scope.launch(Dispatchers.Main) { toggleAiSalesOnVps(context, on, scope, isLoadingMetrics, metrics, isAiActive, recentDeals) } },
                modifier = Modifier.testTag("switch_ai_sales")
            )
        }
        val m = metrics.value
        Text(
            "Conversas: ${m.totalConversations} · Objeções: ${m.objectionsHandled} · Pix gerados: ${m.pixGenerated} · Pix pagos: ${m.pixPaidAuto}",
            color = palette.textSecondary, fontSize = 12.sp
        )
        // The conversion rate uses "%.1f" with the device's default locale, so its decimal mark
        // can differ from the pt-BR amounts beside it.
        Text("Receita: ${reais(m.totalRevenueReais)} · Conversão: ${"%.1f".format(m.conversionRatePercent)}%", color = palette.textPrimary)
        Text("Negócios fechados: ${recentDeals.value.size}", color = palette.textPrimary, fontWeight = FontWeight.Bold)
        // Only the first five deals are listed, while the line above counts them all.
        recentDeals.value.take(5).forEach {
            Text("${it.name} · ${it.status} · ${reais(it.valueReais)} · ${it.closedBy}", color = palette.textSecondary, fontSize = 11.sp)
        }
        OutlinedTextField(
            value = simPrompt.value,
            onValueChange = { simPrompt.value = it },
            label = { Text("Mensagem do cliente") },
            modifier = Modifier.fillMaxWidth()
        )
        // isSimulating blocks repeat taps. Metrics and deals are reloaded only after
        // runAiSimulation returns.
        Button(
            enabled = !isSimulating.value,
            onClick = {
                isSimulating.value = true
                scope.launch(Dispatchers.Main) {
                    runAiSimulation(simPrompt, simResponse, simActionType, isSimulating)
                    refreshData(scope, isLoadingMetrics, metrics, isAiActive, recentDeals)
                }
            }
        ) { Text(if (isSimulating.value) "Simulando..." else "Simular negociação") }
        if (simResponse.value.isNotBlank()) {
            // The action type shows as a dash when it is blank.
            Text("Resposta da IA (${simActionType.value.ifBlank { "—" }}): ${simResponse.value}", color = palette.textPrimary, fontSize = 12.sp)
        }
        // Has no busy flag, so each tap launches another voice test.
        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { runTestVoiceMessage(voiceFeedback) } }) { Text("Testar nota de voz") }
        if (voiceFeedback.value.isNotBlank()) Text(voiceFeedback.value, color = palette.textSecondary, fontSize = 12.sp)
    }
}

/** Loads the super-automation figures into statusData, on the given scope. */
internal fun refreshStatus(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusData: MutableState<SuperAutoStatusData>
) {
    // Works like refreshData: the flag is set at once, the request runs on scope, the function
    // returns without waiting, and on a failure the previous figures stay.
    isLoading.value = true
    scope.launch(Dispatchers.Main) {
        try {
            val res = NetworkModule.provideHostingerVpsApiService().getSuperAutoStatus()
            if (res.isSuccessful) res.body()?.data?.let { statusData.value = it }
        } catch (e: Exception) {
            // Sem servidor: os números anteriores continuam na tela
        } finally {
            isLoading.value = false
        }
    }
}

/** Super-automation figures, the Pix recovery reminder and the ads optimisation. */
@Composable
fun SuperAutoCard() {
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(false) }
    val statusData = remember { mutableStateOf(SuperAutoStatusData()) }
    val actionFeedback = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { refreshStatus(scope, isLoading, statusData) }

    CockpitCard("⚡ Super Automação") {
        val s = statusData.value
        // Local helper for the four ON/OFF labels.
        fun onOff(on: Boolean) = if (on) "ON" else "OFF"
        Text(
            "Recuperação Pix ${onOff(s.pixRecoveryEnabled)} · Voz ${onOff(s.voiceEngineEnabled)} · " +
                "Otimizador Meta ${onOff(s.metaOptimizerEnabled)} · Alertas ${onOff(s.soundAlertsEnabled)}",
            color = palette.textSecondary, fontSize = 12.sp
        )
        Text("Lembretes Pix: ${s.totalPixRecovered} · Recuperado: ${reais(s.revenueRecoveredReais)}", color = palette.textPrimary)
        Text("Áudios enviados: ${s.voiceAudiosSent} · Orçamento otimizado: ${reais(s.adsBudgetOptimizedReais)}", color = palette.textPrimary)
        // Here the reminder helper gets scope and the states, so the card leaves the reload to it
        // instead of calling refreshStatus itself as the ads button does.
        Button(onClick = { scope.launch(Dispatchers.Main) { runRecoveryReminder(actionFeedback, scope, isLoading, statusData) } }) {
            Text("Disparar lembrete Pix")
        }
        // The optimisation is awaited, and only then are the figures reloaded.
        OutlinedButton(onClick = {
            scope.launch(Dispatchers.Main) { runAdsOptimization(actionFeedback); refreshStatus(scope, isLoading, statusData) }
        }) { Text("Otimizar anúncios") }
        if (actionFeedback.value.isNotBlank()) Text(actionFeedback.value, color = palette.amber, fontSize = 12.sp)
    }
}

/** The goal dashboard of the 10-agent operation, its cycle and the scripts dialog. */
@Composable
fun OperacaoSingularidadeCard() {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no dashboard has been loaded; it stays null after a failed or unsuccessful
    // request.
    val dashboardData = remember { mutableStateOf<SingularidadeDashboardData?>(null) }
    val isLoadingCycle = remember { mutableStateOf(false) }
    var showScripts by remember { mutableStateOf(false) }
    // Unlike the other cards, this one loads inline and through HostingerVpsClient.apiService
    // rather than NetworkModule.
    LaunchedEffect(Unit) {
        try {
            val res = HostingerVpsClient.apiService.getSingularidadeStatus()
            if (res.isSuccessful) dashboardData.value = res.body()?.data
        } catch (e: Exception) {
            // Sem servidor: o painel fica vazio até um ciclo
        }
    }

    CockpitCard("🧠 Operação Singularidade") {
        Box(Modifier.background(palette.emeraldTint, RoundedCornerShape(50))) { ComposableSingletonsOperacaoSingularidadeCard.activeStatusBadge() }
        val d = dashboardData.value
        if (d == null) {
            Text("Painel sem dados: rode um ciclo.", color = palette.textMuted)
        } else {
            Text("Alvo diário: ${reais(d.targetDaily)} · anual: ${reais(d.targetAnnual)}", color = palette.textPrimary)
            Text(
                "Hoje: receita ${reais(d.todayGrossRevenue)} · anúncios ${reais(d.todayAdSpend)} · lucro ${reais(d.todayNetProfit)}",
                color = palette.textSecondary, fontSize = 12.sp
            )
            // ROAS and the completion percentage are formatted with the default locale, while
            // amounts go through reais.
            Text(
                "ROAS ${"%.2f".format(d.todayRoas)} · CPA ${reais(d.todayCpa)} · ${d.statusGoal} (${"%.1f".format(d.completionPct)}%) · ${d.activeAgentsCount} agentes",
                color = palette.textSecondary, fontSize = 12.sp
            )
        }
        // isLoadingCycle is set before the launch to block repeat runs, and dashboardData goes to
        // runSingularidadeCycle so the cycle can fill the panel.
        Button(
            enabled = !isLoadingCycle.value,
            onClick = {
                isLoadingCycle.value = true
                scope.launch(Dispatchers.Main) { runSingularidadeCycle(context, dashboardData, isLoadingCycle) }
            }
        ) { Text(if (isLoadingCycle.value) "Rodando ciclo..." else "Rodar ciclo dos 10 agentes") }
        OutlinedButton(onClick = { showScripts = true }, content = ComposableSingletonsOperacaoSingularidadeCard.viewScriptsButtonContent)
    }
    // The dialog is declared outside the card, and both dismissing it and the close button just
    // reset showScripts.
    if (showScripts) {
        AlertDialog(
            onDismissRequest = { showScripts = false },
            confirmButton = { TextButton(onClick = { showScripts = false }, content = ComposableSingletonsOperacaoSingularidadeCard.closeButtonLabel) },
            title = ComposableSingletonsOperacaoSingularidadeCard.scriptsDialogTitle,
            text = ComposableSingletonsOperacaoSingularidadeCard.scriptsDialogText
        )
    }
}

/** One organic script: its title, the hook line and the comment that converts. */
@Composable
fun CreativeItemSnippet(title: String, hook: String, conversion: String) {
    // Takes its colours from MaterialTheme, not from the cockpit palette the cards use, so it
    // matches the dialog it sits in.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text("Gancho: \"$hook\"", fontSize = 11.sp)
        Text("Conversão: $conversion", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
    }
}
