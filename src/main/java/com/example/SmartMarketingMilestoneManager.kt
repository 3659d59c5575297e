/*
 * Tracks a driver's ride savings in private SharedPreferences, mirrors them into a StateFlow and
 * fires one-time promotional notifications when savings thresholds are crossed. initialize must
 * run first; the record, dispatch and reset methods call it themselves while prefs is still null.
 * Every write to prefs is followed by loadMetrics, which rebuilds the MarketingMetrics snapshot
 * that the copy generator and funnel list read. recordFuelSaved feeds
 * checkAndTriggerAutomaticMilestones, which calls dispatchMilestone. That method posts the
 * notification, logs it through MarketingDispatchLogManager and sets a per-stage dispatched flag,
 * so automatic triggers fire a stage only once until the prefs are cleared.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A process-wide singleton, so prefs and the metrics flow are shared by every caller and all
 * methods see the same counters.
 */
object SmartMarketingMilestoneManager {
    private const val PREFS_NAME = "jarvis_smart_marketing_prefs"
    
    // Keys
    private const val KEY_FUEL_SAVED_BRL = "smart_mkt_fuel_saved_brl"
    private const val KEY_BAD_RIDES_REJECTED = "smart_mkt_bad_rides_rejected"
    private const val KEY_KM_OPTIMIZED = "smart_mkt_km_optimized"
    private const val KEY_NET_EARNINGS_BRL = "smart_mkt_net_earnings_brl"
    private const val KEY_TOTAL_DISPATCHES = "smart_mkt_total_dispatches"
    private const val KEY_CONVERSIONS_COUNT = "smart_mkt_conversions_count"
    /**
     * Hold the stage key and epoch millis of the most recent dispatch, whichever stage it was.
     */
    private const val KEY_LAST_DISPATCHED_STAGE = "smart_mkt_last_dispatched_stage"
    private const val KEY_LAST_DISPATCH_TIMESTAMP = "smart_mkt_last_dispatch_time"

    // Funnel Milestone Stages
    const val STAGE_WELCOME_PILOT = "STAGE_WELCOME_PILOT"
    /**
     * Stage keys also build the per-stage prefs keys dispatched_<stage> and dispatched_at_<stage>,
     * so renaming a constant loses the record of whether that stage was sent.
     */
    const val STAGE_FUEL_SAVED_30 = "STAGE_FUEL_SAVED_30"
    const val STAGE_BAD_RIDES_10 = "STAGE_BAD_RIDES_10"
    const val STAGE_NET_PROFIT_100 = "STAGE_NET_PROFIT_100"
    const val STAGE_AGGRESSIVE_CLOSING = "STAGE_AGGRESSIVE_CLOSING"

    /**
     * Replaced wholesale by loadMetrics after every write; collectors of metricsState get a new
     * immutable snapshot each time.
     */
    private val _metricsState = MutableStateFlow(MarketingMetrics())
    val metricsState: StateFlow<MarketingMetrics> = _metricsState.asStateFlow()

    /**
     * Stays null until initialize runs; while null, loadMetrics does nothing and isStageDispatched
     * reports false.
     */
    private var prefs: SharedPreferences? = null
    const val NOTIFICATION_CHANNEL_ID = "jarvis_smart_marketing_channel"
    private const val NOTIFICATION_CHANNEL_NAME = "Jarvis Inteligência de Vendas"

    data class MarketingMetrics(
        val fuelSavedBrl: Double = 0.0,
        val badRidesRejected: Int = 0,
        val kmOptimized: Double = 0.0,
        val netEarningsBrl: Double = 0.0,
        val totalDispatches: Int = 0,
        val conversionsCount: Int = 0,
        val lastDispatchedStage: String? = null,
        val lastDispatchFormatted: String? = null
    )

    data class MilestoneFunnelItem(
        val stageKey: String,
        val title: String,
        val triggerCondition: String,
        val isUnlocked: Boolean,
        val isDispatched: Boolean,
        val previewCopy: String
    )

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        createNotificationChannel(context)
        loadMetrics()
    }

    private fun loadMetrics() {
        // An absent key counts as zero (no stage for the last dispatch), as in the record methods,
        // so before any write or right after resetDemoMetrics the state shows zeros. Amounts are
        // stored as Float, so long sums keep only about seven significant digits.
        prefs?.let { p ->
            val fuel = p.getFloat(KEY_FUEL_SAVED_BRL, 0f).toDouble()
            val bad = p.getInt(KEY_BAD_RIDES_REJECTED, 0)
            val km = p.getFloat(KEY_KM_OPTIMIZED, 0f).toDouble()
            val net = p.getFloat(KEY_NET_EARNINGS_BRL, 0f).toDouble()
            val disp = p.getInt(KEY_TOTAL_DISPATCHES, 0)
            val conv = p.getInt(KEY_CONVERSIONS_COUNT, 0)
            val lastStage = p.getString(KEY_LAST_DISPATCHED_STAGE, null)
            val lastTime = p.getLong(KEY_LAST_DISPATCH_TIMESTAMP, 0L)
            
            // A timestamp of 0 means no dispatch was ever recorded; otherwise it is shown as
            // day/month hour:minute in the device time zone.
            val lastTimeFormatted = if (lastTime > 0L) {
                val sdf = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR"))
                sdf.format(Date(lastTime))
            } else {
                "Nenhum disparo ainda"
            }

            _metricsState.value = MarketingMetrics(
                fuelSavedBrl = fuel,
                badRidesRejected = bad,
                kmOptimized = km,
                netEarningsBrl = net,
                totalDispatches = disp,
                conversionsCount = conv,
                lastDispatchedStage = lastStage,
                lastDispatchFormatted = lastTimeFormatted
            )
        }
    }

    // Call this whenever a ride is filtered/refused by the assistant
    fun recordFuelSaved(context: Context, amountBrl: Double, kmAvoided: Double) {
        // Lazy initialization lets callers skip an explicit initialize call.
        if (prefs == null) initialize(context)
        // Absent keys count as zero here, and each call adds exactly one rejected ride; for
        // example, stored fuel 20.0 plus amountBrl 12.5 gives 32.5, which then meets the 30.0
        // trigger.
        prefs?.let { p ->
            val currentFuel = p.getFloat(KEY_FUEL_SAVED_BRL, 0f) + amountBrl.toFloat()
            val currentKm = p.getFloat(KEY_KM_OPTIMIZED, 0f) + kmAvoided.toFloat()
            val currentBad = p.getInt(KEY_BAD_RIDES_REJECTED, 0) + 1
            
            p.edit()
                .putFloat(KEY_FUEL_SAVED_BRL, currentFuel)
                .putFloat(KEY_KM_OPTIMIZED, currentKm)
                .putInt(KEY_BAD_RIDES_REJECTED, currentBad)
                .apply()
                
            // apply updates the in-memory prefs at once, so loadMetrics already reads the new
            // totals before the disk write finishes; the milestone check then uses the locally
            // summed values.
            loadMetrics()
            
            // Check triggers automatically
            checkAndTriggerAutomaticMilestones(context, currentFuel.toDouble(), currentBad)
        }
    }

    // Call this when a ride's profit is logged
    fun recordNetEarnings(context: Context, amountBrl: Double) {
        // Net earnings only refresh the state; no milestone check runs from here.
        if (prefs == null) initialize(context)
        prefs?.let { p ->
            val currentNet = p.getFloat(KEY_NET_EARNINGS_BRL, 0f) + amountBrl.toFloat()
            p.edit()
                .putFloat(KEY_NET_EARNINGS_BRL, currentNet)
                .apply()
            loadMetrics()
        }
    }

    private fun checkAndTriggerAutomaticMilestones(context: Context, fuelSaved: Double, badRides: Int) {
        val isPro = SubscriptionManager.isSubscriptionActive(context)
        // Returns early when SubscriptionManager.isSubscriptionActive is true, so automatic
        // dispatches happen only otherwise.
        if (isPro) return // No automatic milestones for active subscribers

        // The when stops at the first matching branch, so at most one stage is sent per call.
        // Example: fuel 32.5 and 10 rejections with neither stage sent dispatches only the fuel
        // stage, and the rides stage waits for the next recordFuelSaved call.
        when {
            fuelSaved >= 30.0 && !isStageDispatched(STAGE_FUEL_SAVED_30) -> {
                dispatchMilestone(context, STAGE_FUEL_SAVED_30)
            }
            badRides >= 10 && !isStageDispatched(STAGE_BAD_RIDES_10) -> {
                dispatchMilestone(context, STAGE_BAD_RIDES_10)
            }
        }
    }

    fun isStageDispatched(stageKey: String): Boolean {
        // Reads the flag that dispatchMilestone writes; resetDemoMetrics clears it along with
        // everything else.
        return prefs?.getBoolean("dispatched_$stageKey", false) ?: false
    }

    fun generatePersonalizedCopy(context: Context, stageKey: String, userName: String = "Piloto"): Pair<String, String> {
        // Copy is built from the cached snapshot, not from prefs, so figures are only as fresh as
        // the last loadMetrics.
        val metrics = _metricsState.value
        val referralCode = ViralMarketingShareManager.getReferralCode(context)

        // Brazilian locale uses a comma decimal separator, e.g. 38.5 becomes "R$ 38,50".
        val fuelStr = String.format(Locale("pt", "BR"), "R$ %.2f", metrics.fuelSavedBrl)
        val netStr = String.format(Locale("pt", "BR"), "R$ %.2f", metrics.netEarningsBrl)

        return when (stageKey) {
            STAGE_FUEL_SAVED_30 -> {
                val title = "⛽ Jarvis: Você economizou $fuelStr em gasolina!"
                val text = """
                    E aí, $userName! 🏍️💨
                    
                    Nos últimos dias o Jarvis filtrou suas corridas e você já poupou $fuelStr de combustível evitando ${metrics.badRidesRejected} viagens predatórias!
                    
                    💡 O Plano Anual VIP custa R$ 54/mês (menos do que 2 dias dessa economia).
                    Use o código *$referralCode* e garanta 15% OFF via Pix agora!
                """.trimIndent()
                Pair(title, text)
            }
            STAGE_BAD_RIDES_10 -> {
                val title = "🛑 Jarvis: ${metrics.badRidesRejected} corridas lixo recusadas!"
                val text = """
                    Fala, $userName! 🛡️
                    
                    Graças ao copiloto você recusou ${metrics.badRidesRejected} corridas sem lucro e poupou ${String.format(Locale("pt", "BR"), "%.1f", metrics.kmOptimized)} km de desgaste na sua moto.
                    
                    Seu lucro líquido estimado hoje é de $netStr.
                    Assine o Jarvis Pro Semanal (R$ 25) ou Anual (R$ 650) para continuar com a IA blindando suas rotas!
                """.trimIndent()
                Pair(title, text)
            }
            STAGE_NET_PROFIT_100 -> {
                val title = "💰 Marco Batido: Mais de R$ 100 de Lucro Real!"
                val text = """
                    Parabéns, $userName! 🏆
                    
                    Você bateu $netStr de lucro com o auxílio do cálculo de R$/KM do Jarvis.
                    Não volte a rodar no escuro! Mantenha o HUD com sobreposição flutuante e alerta de blitz ativado.
                    
                    Chave Pix oficial: pix@pagamentos.example
                """.trimIndent()
                Pair(title, text)
            }
            STAGE_AGGRESSIVE_CLOSING -> {
                val title = "🚨 Teste Grátis Encerrado: Não perca seus lucros!"
                val text = """
                    ⚠️ ÚLTIMO AVISO, $userName!
                    
                    Seu período de teste do Jarvis acabou. Sem o filtro, você volta a aceitar corridas com prejuízo na bomba.
                    
                    👉 PLANO ANUAL VIP: R$ 650,00 (economia de 50%)
                    👉 PLANO MENSAL: R$ 99,90/mês
                    👉 PLANO SEMANAL: R$ 25,00/semana
                    
                    Chame no WhatsApp ou ative na hora via Pix!
                """.trimIndent()
                Pair(title, text)
            }
            else -> {
                // Welcome copy, also used for any unknown stage
                val title = "🚀 Jarvis: Copiloto Pronto para Rodar!"
                val text = """
                    Bem-vindo ao Jarvis, $userName!
                    Seu assistente de inteligência em tempo real para iFood, Uber e 99.
                    Economize gasolina e multiplique seus ganhos com rotas duplas!
                """.trimIndent()
                Pair(title, text)
            }
        }
    }

    fun dispatchMilestone(context: Context, stageKey: String, userName: String = "Piloto"): Boolean {
        if (prefs == null) initialize(context)
        
        // Copy is built before the notification so the same title and body go to both the
        // notification and the log.
        val (title, textBody) = generatePersonalizedCopy(context, stageKey, userName)
        
        // 1. Trigger local notification
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the stage key's hashCode, so each stage has its own PendingIntent
        // and FLAG_UPDATE_CURRENT refreshes an existing one; FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            context, stageKey.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The collapsed text is the title up to its first colon, e.g. "⛽ Jarvis"; a title without
        // a colon is used whole.
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(title.substringBefore(":"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(textBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_PROMO)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Using the same id per stage means dispatching a stage again replaces its earlier
        // notification instead of stacking a second one.
        val notifId = stageKey.hashCode()
        notificationManager.notify(notifId, notification)

        // 2. Log to MarketingDispatchLogManager (current live snapshot)
        val m = _metricsState.value
        // Maps the stage key to the readable label stored in the dispatch log; unknown keys get
        // the welcome label, matching the copy's fallback.
        val stageName = when (stageKey) {
            STAGE_FUEL_SAVED_30 -> "Marco Economia R$ 30"
            STAGE_BAD_RIDES_10 -> "Marco 10 Corridas Lixo Fora"
            STAGE_NET_PROFIT_100 -> "Marco Lucro R$ 100"
            STAGE_AGGRESSIVE_CLOSING -> "Fechamento Pix 7º Dia"
            else -> "Boas-Vindas Piloto"
        }
        // The average is net over km, e.g. 185.0 / 47.2 ≈ 3.92; the guard returns 0.0 when km is
        // zero instead of dividing into Infinity or NaN. Status and isSuccess are always the
        // fixed values shown.
        MarketingDispatchLogManager.recordDispatch(
            context = context,
            scenarioName = stageName,
            profitBrl = m.netEarningsBrl,
            distanceKm = m.kmOptimized,
            ratePerKm = if (m.kmOptimized > 0) m.netEarningsBrl / m.kmOptimized else 0.0,
            fuelSavedBrl = m.fuelSavedBrl,
            notificationTitle = title,
            notificationBody = textBody,
            deliveryStatus = "Entregue (Push FCM)",
            isSuccess = true
        )

        // 3. Mark as dispatched in SharedPreferences
        val currentTime = System.currentTimeMillis()
        // The flag is set only after notifying and logging, and this method never checks it, so a
        // manual call for an already-sent stage notifies and counts again.
        prefs?.let { p ->
            val currentTotal = p.getInt(KEY_TOTAL_DISPATCHES, 0) + 1
            p.edit()
                .putBoolean("dispatched_$stageKey", true)
                .putLong("dispatched_at_$stageKey", currentTime)
                .putString(KEY_LAST_DISPATCHED_STAGE, stageKey)
                .putLong(KEY_LAST_DISPATCH_TIMESTAMP, currentTime)
                .putInt(KEY_TOTAL_DISPATCHES, currentTotal)
                .apply()
        }

        // Refreshes the state so totalDispatches, lastDispatchedStage and the formatted time
        // reflect this dispatch; the method always returns true.
        loadMetrics()
        return true
    }

    /**
     * Returns four stages in a fixed display order. Fuel and rides unlock at the same thresholds
     * as the automatic triggers (30.0 and 10), while welcome and closing are always shown
     * unlocked.
     */
    fun getMilestoneFunnelList(context: Context): List<MilestoneFunnelItem> {
        val metrics = _metricsState.value
        
        val welcomeDisp = isStageDispatched(STAGE_WELCOME_PILOT)
        // Previews use the default user name and only the body of each pair.
        val welcomeCopy = generatePersonalizedCopy(context, STAGE_WELCOME_PILOT).second

        val fuelDisp = isStageDispatched(STAGE_FUEL_SAVED_30)
        val fuelCopy = generatePersonalizedCopy(context, STAGE_FUEL_SAVED_30).second
        val isFuelUnlocked = metrics.fuelSavedBrl >= 30.0

        val badDisp = isStageDispatched(STAGE_BAD_RIDES_10)
        val badCopy = generatePersonalizedCopy(context, STAGE_BAD_RIDES_10).second
        val isBadUnlocked = metrics.badRidesRejected >= 10

        val closingDisp = isStageDispatched(STAGE_AGGRESSIVE_CLOSING)
        val closingCopy = generatePersonalizedCopy(context, STAGE_AGGRESSIVE_CLOSING).second

        return listOf(
            MilestoneFunnelItem(
                stageKey = STAGE_WELCOME_PILOT,
                title = "1. Boas-Vindas & Ativação HUD",
                triggerCondition = "Imediato após instalação",
                isUnlocked = true,
                isDispatched = welcomeDisp,
                previewCopy = welcomeCopy
            ),
            MilestoneFunnelItem(
                stageKey = STAGE_FUEL_SAVED_30,
                title = "2. Marco de R$ 30 Economizados",
                triggerCondition = "Economia em gasolina >= R$ 30,00 (Atual: R$ ${String.format(Locale("pt", "BR"), "%.2f", metrics.fuelSavedBrl)})",
                isUnlocked = isFuelUnlocked,
                isDispatched = fuelDisp,
                previewCopy = fuelCopy
            ),
            MilestoneFunnelItem(
                stageKey = STAGE_BAD_RIDES_10,
                title = "3. Marco de 10 Corridas Prejuízo Evitadas",
                triggerCondition = "Corridas recusadas >= 10 (Atual: ${metrics.badRidesRejected})",
                isUnlocked = isBadUnlocked,
                isDispatched = badDisp,
                previewCopy = badCopy
            ),
            MilestoneFunnelItem(
                stageKey = STAGE_AGGRESSIVE_CLOSING,
                title = "4. Fechamento Agressivo Pix (7º Dia)",
                triggerCondition = "Fim do período de testes gratuito",
                isUnlocked = true,
                isDispatched = closingDisp,
                previewCopy = closingCopy
            )
        )
    }

    /**
     * Simulates one filtered ride. Starting from cleared prefs, the third call brings fuel to
     * 37.5, crossing the 30.0 threshold and dispatching the fuel stage unless the subscription
     * check returns true; rejections reach 10 on the tenth call.
     */
    fun simulateRideMetricsBonus(context: Context) {
        recordFuelSaved(context, 12.5, 8.4)
        recordNetEarnings(context, 35.0)
    }

    fun resetDemoMetrics(context: Context) {
        if (prefs == null) initialize(context)
        // Clears every key, including the dispatched flags, so all stages can fire again; the
        // reloaded state then shows zeros.
        prefs?.edit()?.clear()?.apply()
        loadMetrics()
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26); on older versions
        // NotificationCompat ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificações do motor de marketing e conversão inteligente do Jarvis"
                enableVibration(true)
            }
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with the same id on a later initialize does not override
            // importance the user has changed.
            manager.createNotificationChannel(channel)
        }
    }
}
