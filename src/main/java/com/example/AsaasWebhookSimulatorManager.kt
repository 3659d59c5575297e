/*
 * Keeps a capped, persisted log of payment webhook events and the automation settings in
 * SharedPreferences, and builds the customer message text for each event. initialize loads
 * settings and events once; recordWebhookEvent calls it lazily if needed, then prepends a new
 * event with a generated key and color, trims the list, rewrites the stored array and starts a
 * background subscription check. updateConfig and clearEvents change memory and storage together,
 * so the in-memory values and the saved JSON stay in step. The message builder reads the current
 * config when it runs, so a changed download URL appears in every message built afterwards.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object AsaasWebhookSimulatorManager {
    private const val PREFS_NAME = "jarvis_asaas_automation_prefs"
    /**
     * These keys are read by initialize and written by updateConfig and saveEventsToPrefs;
     * renaming one makes previously stored data unreachable.
     */
    private const val KEY_CONFIG_JSON = "key_asaas_config_json"
    private const val KEY_EVENTS_JSON = "key_asaas_events_json"

    /**
     * Compose snapshot list, so observing composables recompose on change; newest event sits at
     * index 0 and recordWebhookEvent keeps it at no more than 50 entries.
     */
    val events = mutableStateListOf<com.example.AsaasWebhookEvent>()

    var config = com.example.AsaasAutomationConfig()
        private set

    /**
     * Set only at the end of initialize, so later calls return at once; clearEvents does not reset
     * it.
     */
    private var isInitialized = false

    /**
     * SecureRandom wrapped as a Kotlin Random so that IntRange.random can draw from it.
     */
    private val keyRandom = SecureRandom().asKotlinRandom()

    fun initialize(context: Context) {
        if (isInitialized) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Carrega configurações salvas
        val configJson = prefs.getString(KEY_CONFIG_JSON, null)
        // If the stored JSON is malformed, the catch leaves config at its current value, which is
        // the default on first load.
        if (!configJson.isNullOrEmpty()) {
            try {
                val obj = JSONObject(configJson)
                config = com.example.AsaasAutomationConfig(
                    vpsWebhookUrl = obj.optString("vpsWebhookUrl", config.vpsWebhookUrl),
                    evolutionApiUrl = obj.optString("evolutionApiUrl", config.evolutionApiUrl),
                    evolutionApiKey = obj.optString("evolutionApiKey", config.evolutionApiKey),
                    evolutionInstanceName = obj.optString("evolutionInstanceName", config.evolutionInstanceName),
                    isAutoWelcomeEnabled = obj.optBoolean("isAutoWelcomeEnabled", true),
                    isRetentionRulesEnabled = obj.optBoolean("isRetentionRulesEnabled", true),
                    autoApkDownloadUrl = obj.optString("autoApkDownloadUrl", config.autoApkDownloadUrl)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Carrega eventos salvos
        val eventsJson = prefs.getString(KEY_EVENTS_JSON, null)
        events.clear()
        if (!eventsJson.isNullOrEmpty()) {
            try {
                val arr = JSONArray(eventsJson)
                // Events are added one at a time, so if an entry fails to parse, the ones before
                // it stay loaded and the rest are dropped.
                for (i in 0 until arr.length()) {
                    events.add(parseEventFromJson(arr.getJSONObject(i)))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        isInitialized = true
    }

    fun recordWebhookEvent(
        context: Context,
        eventType: String,
        customerId: String,
        customerName: String,
        customerPhone: String,
        paymentValue: Double,
        planType: String,
        whatsappStatus: String = "Enviado"
    ): com.example.AsaasWebhookEvent {
        if (!isInitialized) initialize(context)

        val timestamp = System.currentTimeMillis()
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR"))
        val formattedTime = sdf.format(Date(timestamp))

        // Gera chave de acesso: JARVIS-PRO para pagamento recebido, PENDING nos demais eventos
        val randomCode = (1000..9999).random(keyRandom)
        // Exact string match: every other type, including PAYMENT_OVERDUE, gets the PENDING
        // prefix.
        val generatedKey = if (eventType == "PAYMENT_RECEIVED") {
            "JARVIS-PRO-${randomCode}"
        } else {
            "PENDING-${randomCode}"
        }

        // Color mapping for event
        val color = when (eventType) {
            "PAYMENT_RECEIVED" -> "#00FF88"
            "PAYMENT_OVERDUE" -> "#FF5252"
            else -> "#00F2FE"
        }

        val event = com.example.AsaasWebhookEvent(
            eventType = eventType,
            customerId = customerId,
            customerName = customerName,
            customerPhone = customerPhone,
            paymentValue = paymentValue,
            planType = planType,
            timestampFormatted = formattedTime,
            activationKey = generatedKey,
            whatsappStatus = whatsappStatus,
            statusColor = color
        )

        // Prepending keeps newest first; with 50 stored, the list grows to 51 and removeRange(50,
        // 51) drops the oldest entry.
        events.add(0, event)
        if (events.size > 50) {
            events.removeRange(50, events.size)
        }

        // The whole trimmed list is rewritten, so the stored array never holds more than 50
        // events.
        saveEventsToPrefs(context)

        // Revalida a licença do próprio entregador no servidor em segundo plano (o id do cliente
        // não é token de licença)
        CoroutineScope(Dispatchers.IO).launch {
            com.example.AsaasFinancialEngine.verifySubscriptionTokenWithServer(context)
        }

        return event
    }

    fun updateConfig(context: Context, newConfig: com.example.AsaasAutomationConfig) {
        // Memory is updated before the write, and apply() persists asynchronously, so readers of
        // config see the new value at once.
        config = newConfig
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Field names must match the ones initialize reads, or a saved value falls back to its
        // default on the next load.
        prefs.edit().putString(KEY_CONFIG_JSON, JSONObject().apply {
            put("vpsWebhookUrl", newConfig.vpsWebhookUrl)
            put("evolutionApiUrl", newConfig.evolutionApiUrl)
            put("evolutionApiKey", newConfig.evolutionApiKey)
            put("evolutionInstanceName", newConfig.evolutionInstanceName)
            put("isAutoWelcomeEnabled", newConfig.isAutoWelcomeEnabled)
            put("isRetentionRulesEnabled", newConfig.isRetentionRulesEnabled)
            put("autoApkDownloadUrl", newConfig.autoApkDownloadUrl)
        }.toString()).apply()
    }

    fun clearEvents(context: Context) {
        events.clear()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing the key means a later process start loads an empty list.
        prefs.edit().remove(KEY_EVENTS_JSON).apply()
    }

    private fun saveEventsToPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        events.forEach { ev ->
            arr.put(JSONObject().apply {
                // Saving the id lets parseEventFromJson restore the same id instead of generating
                // a new one.
                put("id", ev.id)
                put("eventType", ev.eventType)
                put("customerId", ev.customerId)
                put("customerName", ev.customerName)
                put("customerPhone", ev.customerPhone)
                put("paymentValue", ev.paymentValue)
                put("planType", ev.planType)
                put("timestampFormatted", ev.timestampFormatted)
                put("activationKey", ev.activationKey)
                put("whatsappStatus", ev.whatsappStatus)
                put("statusColor", ev.statusColor)
            })
        }
        prefs.edit().putString(KEY_EVENTS_JSON, arr.toString()).apply()
    }

    private fun parseEventFromJson(obj: JSONObject): com.example.AsaasWebhookEvent {
        return com.example.AsaasWebhookEvent(
            id = obj.optString("id", UUID.randomUUID().toString()),
            eventType = obj.optString("eventType", "PAYMENT_RECEIVED"),
            customerId = obj.optString("customerId", "cus_default"),
            customerName = obj.optString("customerName", "Cliente"),
            customerPhone = obj.optString("customerPhone", ""),
            paymentValue = obj.optDouble("paymentValue", 29.90),
            planType = obj.optString("planType", "Mensal"),
            timestampFormatted = obj.optString("timestampFormatted", ""),
            activationKey = obj.optString("activationKey", "JARVIS-PRO"),
            whatsappStatus = obj.optString("whatsappStatus", "Enviado"),
            statusColor = obj.optString("statusColor", "#00FF88")
        )
    }

    /**
     * Chooses the text by event type; the value is formatted with the pt-BR locale, so 29.9
     * becomes "29,90", and trimIndent strips the shared leading whitespace of each raw string.
     */
    fun buildWhatsAppMessage(event: com.example.AsaasWebhookEvent): String {
        return when (event.eventType) {
            "PAYMENT_RECEIVED" -> {
                """
                🚀 *PAGAMENTO CONFIRMADO - JARVIS NEURAL PRO* 🚀
                
                Olá, *${event.customerName}*! Seu pagamento de *R$ ${String.format(Locale("pt", "BR"), "%.2f", event.paymentValue)}* referente ao plano *${event.planType}* foi processado com sucesso pelo Asaas!
                
                🔑 *Sua Chave de Acesso Exclusiva:*
                ` ${event.activationKey} `
                
                📲 *Download do APK Atualizado:*
                ${config.autoApkDownloadUrl}
                
                🛡️ *Benefícios Imediatos Ativados:*
                • Análise neural e rejeição automática de corridas lixo
                • Cálculo de lucro real e R$/KM no HUD flutuante
                • Relatórios de combustível economizado em tempo real
                
                Qualquer dúvida, nosso suporte tático está à disposição!
                """.trimIndent()
            }
            "PAYMENT_OVERDUE" -> {
                """
                ⚠️ *AVISO IMPORTANTE - SEU ACESSO AO JARVIS PRO EXPIROU* ⚠️
                
                Olá, *${event.customerName}*! Notamos que a assinatura do seu plano *${event.planType}* (R$ ${String.format(Locale("pt", "BR"), "%.2f", event.paymentValue)}) não foi renovada no Asaas.
                
                🚨 *O que acontece sem o Jarvis ligado:*
                • Você voltará a pegar corridas predatórias com taxa abaixo de R$ 2,50/KM.
                • Seu gasto médio de combustível pode aumentar em até R$ 45,00/dia.
                • O HUD flutuante inteligente ficará bloqueado.
                
                💡 *Renove agora mesmo e mantenha seu lucro protegido:*
                https://www.asaas.com/c/${event.customerId}
                
                Caso já tenha pago, ignore esta mensagem e seu acesso será reativado em instantes!
                """.trimIndent()
            }
            else -> {
                """
                📢 *JARVIS MARKETING - ATUALIZAÇÃO DE CONTA*
                
                Olá, ${event.customerName}! Identificamos um novo evento (${event.eventType}) na sua conta Asaas.
                Acesse o app para consultar seu painel de telemetria!
                """.trimIndent()
            }
        }
    }
}
