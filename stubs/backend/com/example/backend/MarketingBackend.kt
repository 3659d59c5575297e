/*
 * The marketing side of the backend replacement (BackendReplacement routes these paths here). Every
 * path is an admin path: without a valid admin token (isAdmin) it answers 401. Meta and WhatsApp are
 * not reached; their state is kept here in memory and every answer follows from it and the request:
 *   GET  /api/meta-ads/insights       the campaign: status, daily budget, and today's spend paced at
 *                                     the budget while active, with impressions, clicks and CPC
 *   POST /api/meta-ads/toggle-status  pauses or resumes the campaign
 *   POST /api/meta-ads/budget         sets the daily budget; a non-positive one is refused (400)
 *   GET  /api/marketing/ai-sales/status|deals   conversations, objections, Pix generated, deals
 *   POST /api/marketing/ai-sales/toggle         turns the sales AI on or off
 *   POST /api/marketing/ai-sales/simulate       answers the objection the message raises (price,
 *                                     trust, phone use, time) or, on a yes, generates a pending Pix
 *                                     deal; refused (409) while the AI is off
 *   GET  /api/marketing/super-auto/status       reminders sent, voice notes, budget optimised
 *   POST /api/marketing/super-auto/trigger-recovery  reminds every pending Pix deal (409 if none)
 *   POST /api/marketing/super-auto/optimize-ads      scales the budget 20% up when the cost per Pix
 *                                     generated is under R$ 10, else cuts it 20% (not under R$ 5)
 *   POST /api/marketing/super-auto/test-voice        counts a voice note of the chosen script
 *   GET  /api/meta-organic/status|posts, POST generate, publish/{id}, discover-ig, simulate-comment:
 *                                     posts built from the pillar, channel, media and notes sent,
 *                                     published to the page (and to Instagram once discovered),
 *                                     comments matched against the posts' CTA keywords
 *   GET  /api/singularidade/status    the dashboard taken at the last cycle (none before the first)
 *   POST /api/singularidade/cycle/run runs the 10 agents over the state above and takes a new one
 * Nothing is paid here: Pix deals stay pending and revenue recovered stays zero.
 */
package com.example.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.max

internal class MarketingBackend(
    private val isAdmin: (String?) -> Boolean,
    private val pageId: String = "radar_page_local",
    private val pageName: String = "Radar Entregador",
    private val targetAnnual: Double = 3_000_000.0
) {
    // Meta Ads campaign
    private var campaignActive = false
    private var budgetReais = 20.0
    private var spentBefore = 0.0
    private var activeSinceMs = 0L
    // AI sales
    private var aiEnabled = false
    private var conversations = 0
    private var objections = 0
    private val deals = CopyOnWriteArrayList<JsonObject>()
    // Super-automation
    private var remindersSent = 0
    private var voiceNotes = 0
    private var budgetOptimized = 0.0
    // Meta organic
    private val posts = CopyOnWriteArrayList<JsonObject>()
    private var igUserId = ""
    private var interactions = 0
    // Singularidade
    private var dashboard: JsonObject? = null
    private var cycles = 0

    /** The answer (HTTP code and JSON) for a marketing path, or null when the path is not one. */
    @Synchronized
    fun answer(method: String, path: String, authorization: String?, body: JsonObject?): Pair<Int, JsonObject>? {
        val prefixes = listOf("/api/meta-ads/", "/api/marketing/", "/api/meta-organic/", "/api/singularidade/")
        if (prefixes.none { path.startsWith(it) }) return null
        if (!isAdmin(authorization?.removePrefix("Bearer ")?.trim())) {
            return 401 to obj("success" to false, "detail" to "Token de admin ausente ou inválido.",
                "message" to "Token de admin ausente ou inválido.", "error" to "Autentique como Admin.")
        }
        val b = body ?: JsonObject()
        return when ("$method $path") {
            "GET /api/meta-ads/insights" -> 200 to insights()
            "POST /api/meta-ads/toggle-status" -> toggleCampaign(b)
            "POST /api/meta-ads/budget" -> updateBudget(b)
            "GET /api/marketing/ai-sales/status" -> 200 to obj("success" to true, "data" to aiMetrics(), "message" to null)
            "POST /api/marketing/ai-sales/toggle" -> {
                aiEnabled = b.get("enabled")?.asBoolean ?: return 400 to fail("Informe enabled.")
                200 to obj("success" to true, "enabled" to aiEnabled)
            }
            "POST /api/marketing/ai-sales/simulate" -> simulate(b)
            "GET /api/marketing/ai-sales/deals" ->
                200 to obj("success" to true, "total" to deals.size, "deals" to JsonArray().apply { deals.reversed().forEach { add(it) } })
            "GET /api/marketing/super-auto/status" -> 200 to obj("success" to true, "data" to superAutoStatus())
            "POST /api/marketing/super-auto/trigger-recovery" -> triggerRecovery()
            "POST /api/marketing/super-auto/optimize-ads" -> optimizeAds()
            "POST /api/marketing/super-auto/test-voice" -> testVoice(b)
            "GET /api/meta-organic/status" -> 200 to organicStatus()
            "GET /api/meta-organic/posts" ->
                200 to obj("success" to true, "total" to posts.size, "posts" to JsonArray().apply { posts.reversed().forEach { add(it) } })
            "POST /api/meta-organic/generate" -> generatePost(b)
            "POST /api/meta-organic/discover-ig" -> discoverIg()
            "POST /api/meta-organic/simulate-comment" -> simulateComment(b)
            "GET /api/singularidade/status" -> 200 to obj("success" to true, "data" to dashboard)
            "POST /api/singularidade/cycle/run" -> runCycle()
            else -> if (method == "POST" && path.startsWith("/api/meta-organic/publish/")) publish(path.substringAfterLast('/'))
            else 404 to fail("Rota de marketing não encontrada: $method $path")
        }
    }

    private fun spendToday(): Double =
        spentBefore + if (campaignActive) budgetReais * (System.currentTimeMillis() - activeSinceMs) / 86_400_000.0 else 0.0

    /** Closes the running stretch of spend, so a new budget or a pause paces only what follows. */
    private fun settleSpend() {
        spentBefore = spendToday()
        activeSinceMs = System.currentTimeMillis()
    }

    private fun insights(): JsonObject {
        val spend = spendToday()
        // Impressions, clicks and downloads follow from the paced spend by fixed rates (one
        // download start for every four clicks), so the figures move only with time, budget and
        // pauses, unlike Meta's insights, which report measured delivery.
        val impressions = (spend / 12.0 * 1000).toInt() // CPM de R$ 12,00
        val clicks = impressions * 15 / 1000 // CTR de 1,5%
        return obj(
            "success" to true, "campaign_id" to "cmp_radar_local", "campaign_name" to "Radar Entregador - Instalações",
            "status" to if (campaignActive) "ACTIVE" else "PAUSED", "is_active" to campaignActive,
            "daily_budget_reais" to budgetReais, "target_audience" to "Entregadores de moto, 18-45, capitais",
            "metrics" to obj(
                "spend_reais" to spend, "impressions" to impressions, "clicks" to clicks,
                "cpc_reais" to if (clicks > 0) spend / clicks else 0.0,
                "ctr_percent" to if (impressions > 0) clicks * 100.0 / impressions else 0.0,
                "downloads_started" to clicks / 4
            ),
            "is_live_meta_api" to false
        )
    }

    private fun campaignAnswer(message: String) = obj(
        "success" to true, "status" to if (campaignActive) "ACTIVE" else "PAUSED", "campaign_id" to "cmp_radar_local",
        "campaign_name" to "Radar Entregador - Instalações", "daily_budget_cents" to (budgetReais * 100).toInt(),
        "target_audience" to "Entregadores de moto, 18-45, capitais", "mode" to "LOCAL", "message" to message, "error" to null
    )

    private fun toggleCampaign(b: JsonObject): Pair<Int, JsonObject> {
        val active = b.get("active")?.asBoolean ?: return 400 to fail("Informe active.")
        settleSpend()
        campaignActive = active
        return 200 to campaignAnswer(if (active) "Campanha ativada." else "Campanha pausada.")
    }

    private fun updateBudget(b: JsonObject): Pair<Int, JsonObject> {
        val budget = b.get("budget_reais")?.asDouble
        if (budget == null || budget <= 0.0) {
            return 400 to obj("success" to false, "daily_budget_reais" to null, "message" to "Orçamento diário deve ser maior que zero.")
        }
        settleSpend()
        budgetReais = budget
        return 200 to obj("success" to true, "daily_budget_reais" to budget, "message" to "Orçamento diário atualizado.")
    }

    private fun pendingPixTotal() = deals.sumOf { it.get("value_reais").asDouble }

    private fun aiMetrics() = obj(
        "enabled" to aiEnabled, "total_conversations" to conversations, "objections_handled" to objections,
        "pix_generated" to deals.size, "pix_paid_auto" to 0, "total_revenue_reais" to 0.0,
        "conversion_rate_percent" to if (conversations > 0) deals.size * 100.0 / conversations else 0.0
    )

    /** The objection a message raises, by its words, and the reply that answers it. */
    private fun negotiate(message: String): Pair<String, String> {
        val m = message.lowercase()
        fun has(vararg words: String) = words.any { it in m }
        return when {
            has("quero", "fechado", "pix", "assinar", "comprar", "bora") -> "GERAR_PIX" to
                "Fechado! Gerei seu Pix de R$ 25,00 (plano semanal). Assim que pagar, o acesso é liberado."
            has("caro", "preço", "preco", "valor", "quanto") -> "OBJECAO_PRECO" to
                "Entendo o receio com o valor: são R$ 25,00 por semana, uns R$ 3,57 por dia, menos que uma corrida ruim que o Radar te faz recusar."
            has("golpe", "confi", "funciona", "seguro", "verdade") -> "OBJECAO_CONFIANCA" to
                "Pode confiar: o Radar roda no seu celular, avisa blitz e oferta ruim em voz, e você cancela quando quiser."
            has("bateria", "internet", "dados", "celular") -> "OBJECAO_CONSUMO" to
                "O Radar usa pouca bateria e pouca internet: fica em segundo plano e só fala quando chega oferta."
            has("depois", "pensar", "amanhã", "amanha") -> "OBJECAO_TEMPO" to
                "Sem pressa, parceiro. Só lembra: cada turno sem o Radar é oferta ruim aceita sem saber. Quer que eu gere o Pix?"
            else -> "INFORMACAO" to "O Radar analisa cada oferta na hora e te diz em voz se vale a pena. Quer testar? Responde 'quero'."
        }
    }

    private fun simulate(b: JsonObject): Pair<Int, JsonObject> {
        val message = b.text("message")
        if (message.isBlank()) return 400 to fail("Informe a mensagem do cliente.")
        if (!aiEnabled) return 409 to fail("IA Vendedora desligada: ligue-a para negociar.")
        val phone = b.text("phone").ifBlank { "desconhecido" }
        val (action, reply) = negotiate(message)
        conversations++
        if (action.startsWith("OBJECAO")) objections++
        val now = java.time.Instant.now().toString()
        if (action == "GERAR_PIX") {
            deals += obj("phone" to phone, "name" to "Cliente ${phone.takeLast(4)}", "status" to "PIX_PENDENTE",
                "value_reais" to 25.0, "closed_by" to "IA Vendedora", "timestamp" to now, "reminders" to 0)
        }
        return 200 to obj("success" to true, "message" to null, "simulation" to obj(
            "phone" to phone, "user_message" to message, "ai_response" to reply, "action_type" to action,
            "objection_handled" to action.startsWith("OBJECAO"), "timestamp" to now
        ))
    }

    private fun superAutoStatus() = obj(
        "pix_recovery_enabled" to true, "voice_engine_enabled" to true, "meta_optimizer_enabled" to true,
        "sound_alerts_enabled" to true, "total_pix_recovered" to remindersSent, "revenue_recovered_reais" to 0.0,
        "voice_audios_sent" to voiceNotes, "ads_budget_optimized_reais" to budgetOptimized
    )

    private fun triggerRecovery(): Pair<Int, JsonObject> {
        val pending = deals.filter { it.text("status") == "PIX_PENDENTE" }
        if (pending.isEmpty()) return 409 to fail("Nenhum Pix pendente para lembrar.")
        pending.forEach { it.addProperty("reminders", it.get("reminders").asInt + 1) }
        remindersSent += pending.size
        return 200 to obj("success" to true, "reminded" to pending.size, "message" to "Lembrete enviado a ${pending.size} Pix pendentes.")
    }

    private fun optimizeAds(): Pair<Int, JsonObject> {
        val spend = spendToday()
        val previous = budgetReais
        val costPerPix = if (deals.isEmpty()) Double.MAX_VALUE else spend / deals.size
        settleSpend()
        budgetReais = Math.round((if (costPerPix < 10.0) previous * 1.2 else max(5.0, previous * 0.8)) * 100) / 100.0
        budgetOptimized += abs(budgetReais - previous)
        return 200 to obj("success" to true, "newBudgetReais" to budgetReais, "previousBudgetReais" to previous)
    }

    private fun testVoice(b: JsonObject): Pair<Int, JsonObject> {
        val scripts = mapOf(
            "apresentacao" to ("Apresentação do Radar" to "Fala, parceiro! Aqui é do Radar: te aviso em voz se a oferta vale a pena."),
            "lembrete_pix" to ("Lembrete do Pix" to "Seu Pix do Radar ainda está aberto, quer que eu mande de novo?")
        )
        val (title, transcript) = scripts[b.text("script_key")] ?: return 400 to fail("Roteiro desconhecido: ${b.text("script_key")}")
        voiceNotes++
        return 200 to obj(
            "success" to true, "target_phone" to b.text("phone"), "presence_simulation" to "gravando áudio...",
            "script_title" to title, "duration" to "${transcript.split(' ').size * 60 / 150}s", "transcript" to transcript, "status" to "ENVIADO"
        )
    }

    private fun organicStatus() = obj(
        "success" to true, "facebook_connected" to true, "instagram_connected" to igUserId.isNotBlank(),
        "webhook_configured" to true, "app_secret_configured" to false, "auto_publish_enabled" to false,
        "page_id" to pageId, "ig_user_id" to igUserId, "webhook_callback_url" to "/api/meta-organic/webhook",
        "ai_provider" to "local", "ai_configured" to true, "total_posts" to posts.size,
        "published_posts" to posts.count { it.text("status") == "PUBLICADO" },
        "queued_posts" to posts.count { it.text("status") == "RASCUNHO" },
        "active_triggers" to posts.filter { it.text("status") == "PUBLICADO" }.map { it.text("cta_keyword") }.distinct().size,
        "total_interactions" to interactions
    )

    private fun generatePost(b: JsonObject): Pair<Int, JsonObject> {
        val channel = b.text("channel").uppercase()
        if (channel !in listOf("BOTH", "INSTAGRAM", "FACEBOOK")) return 400 to fail("Canal inválido: $channel")
        val pillar = b.text("pillar").ifBlank { "MESCLAGEM_E_LUCRO" }
        val theme = pillar.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        val keyword = if (pillar == "MESCLAGEM_E_LUCRO") "MOTO" else pillar.substringBefore('_')
        val where = mapOf("BOTH" to "Facebook e Instagram", "INSTAGRAM" to "Instagram", "FACEBOOK" to "Facebook")[channel]
        val notes = b.text("context_notes")
        val media = b.text("media_url")
        val mediaType = b.text("media_type").ifBlank { "image" }
        val post = obj(
            "id" to posts.size + 1, "channel" to channel, "pillar" to pillar, "title" to "$theme: rode mais, ganhe mais",
            "caption" to "$theme no $where: o Radar junta pedidos no mesmo caminho e te diz em voz se a oferta paga o km." +
                (if (notes.isNotBlank()) " $notes." else "") + " Comenta '$keyword' que te mando o teste no direct.",
            "reels_script" to "0-3s: gancho sobre $theme | 3-15s: o Radar avisando a oferta | 15-20s: CTA '$keyword'",
            "muse_video_prompt" to if (media.isNotBlank()) "Reels a partir de $mediaType $media, tema $theme" else "Reels POV de entregador, tema $theme",
            "cta_keyword" to keyword, "media_url" to media, "media_type" to mediaType, "status" to "RASCUNHO",
            "fb_post_id" to "", "ig_media_id" to "", "ai_provider" to "local", "error_message" to ""
        )
        posts += post
        val published = if (b.get("auto_publish")?.asBoolean == true) publish(post.text("id")).second else null
        return 200 to obj("success" to true, "ai_provider" to "local", "fallback_mode" to false, "post" to post, "publish_result" to published)
    }

    private fun publish(id: String): Pair<Int, JsonObject> {
        val post = posts.firstOrNull { it.text("id") == id } ?: return 404 to fail("Post $id não encontrado.")
        val channel = post.text("channel")
        fun answer(success: Boolean, error: String?) = obj(
            "success" to success, "post_id" to post.get("id").asInt, "status" to post.text("status"),
            "fb_post_id" to post.text("fb_post_id").ifBlank { null }, "ig_media_id" to post.text("ig_media_id").ifBlank { null }, "error" to error
        )
        if (channel != "FACEBOOK" && igUserId.isBlank()) {
            post.addProperty("error_message", "Instagram Business não conectado: toque em Descobrir IG.")
            return 200 to answer(false, post.text("error_message"))
        }
        if (channel != "INSTAGRAM") post.addProperty("fb_post_id", "${pageId}_$id")
        if (channel != "FACEBOOK") post.addProperty("ig_media_id", "${igUserId}_$id")
        post.addProperty("status", "PUBLICADO")
        post.addProperty("error_message", "")
        return 200 to answer(true, null)
    }

    private fun discoverIg(): Pair<Int, JsonObject> {
        // The Instagram user id is not looked up but built from a fixed prefix and the page id's
        // hash, so it comes out the same on every call for one page id, unlike the Graph API,
        // which returns the account actually linked to the page.
        igUserId = "1784" + abs(pageId.hashCode())
        val username = pageName.lowercase().replace(' ', '_')
        return 200 to obj("success" to true, "page_id" to pageId, "page_name" to pageName, "ig_user_id" to igUserId,
            "ig_username" to username, "message" to "IG Business @$username conectado à página $pageName!", "error" to null)
    }

    private fun simulateComment(b: JsonObject): Pair<Int, JsonObject> {
        val comment = b.text("comment_text").trim()
        if (comment.isBlank()) return 400 to fail("Informe o comentário.")
        interactions++
        val post = posts.reversed().firstOrNull { it.text("status") == "PUBLICADO" && comment.contains(it.text("cta_keyword"), ignoreCase = true) }
        return 200 to obj(
            "success" to true, "matched" to (post != null), "keyword" to (post?.text("cta_keyword") ?: comment.uppercase()),
            "public_reply" to if (post != null) "Te chamei no direct! 📩" else "Sem gatilho ativo para '$comment'.",
            "dm_message" to if (post != null) "Fala parceiro! Sobre \"${post.text("title")}\": libera teu teste do Radar aqui." else ""
        )
    }

    private fun runCycle(): Pair<Int, JsonObject> {
        cycles++
        val gross = pendingPixTotal()
        val spend = spendToday()
        val targetDaily = targetAnnual / 360
        val completion = gross * 100 / targetDaily
        dashboard = obj(
            "target_daily" to targetDaily, "target_annual" to targetAnnual, "today_gross_revenue" to gross,
            "today_ad_spend" to spend, "today_net_profit" to gross - spend,
            "today_roas" to if (spend >= 0.01) gross / spend else 0.0,
            "today_cpa" to if (deals.isNotEmpty()) spend / deals.size else 0.0,
            "status_goal" to if (completion >= 100) "META_DIARIA_BATIDA" else "EM_PROGRESSO",
            "completion_pct" to completion, "active_agents_count" to 10
        )
        val result = obj(
            "cycle" to cycles, "Ads-4" to "Campanha ${if (campaignActive) "ativa" else "pausada"}, orçamento R$ $budgetReais",
            "Sales-1" to "$conversations conversas, ${deals.size} Pix gerados", "Media-2" to "${posts.size} posts orgânicos",
            "Recovery-3" to "$remindersSent lembretes Pix enviados"
        )
        return 200 to obj("success" to true, "result" to result)
    }

    private fun fail(text: String) = obj("success" to false, "message" to text, "detail" to text, "error" to text)

    private fun JsonObject.text(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            add(key, when (value) {
                null -> JsonNull.INSTANCE
                is JsonElement -> value
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            })
        }
    }
}
