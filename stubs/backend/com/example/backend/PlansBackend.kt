/*
 * The plan side of the backend replacement (BackendReplacement routes these paths here). Licence,
 * trial and key requests are always refused, and every charge it creates stays unpaid:
 *   POST /api/v1/trial/start                keeps the device and answers 403 (trial already used)
 *   GET  /api/v1/trial/status               never granted; alreadyUsed once the device asked
 *   POST /api/v1/subscription/verify-token  the token is checked and answered inactive
 *   POST /api/v1/subscription/activate-key  the key is refused (403)
 *   POST /api/v1/subscription/create        validates the request and keeps a PENDING subscription
 *                                           with its 40/60 split and Asaas payload
 *   POST /api/v1/pix/recurrent              validates plan, amount and payer, keeps a PENDING Pix
 *                                           charge with its copy-and-paste code (EMV, CRC16)
 *   GET  /api/v1/pix/status/{id}            the kept charge's status: PENDING, never confirmed
 */
package com.example.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class PlansBackend(private val baseUrl: () -> String) {
    private val trialDevices = ConcurrentHashMap.newKeySet<String>()
    private val charges = ConcurrentHashMap<String, JsonObject>()
    private val subscriptions = ConcurrentHashMap<String, JsonObject>()
    private val ids = AtomicInteger()
    private val planPrices = mapOf("PRO_WEEKLY" to 25.0, "PRO_MONTHLY" to 99.90, "PRO_ANNUAL" to 650.0)

    /** The answer (HTTP code and JSON) for a plan path, or null when the path is not one of them. */
    fun answer(method: String, path: String, query: (String) -> String?, body: JsonObject?): Pair<Int, JsonObject>? =
        when {
            method == "POST" && path == "/api/v1/trial/start" -> trialStart(body!!)
            method == "GET" && path == "/api/v1/trial/status" -> 200 to trialStatus(query("deviceId").orEmpty())
            method == "POST" && path == "/api/v1/subscription/verify-token" -> verifyToken(body!!)
            method == "POST" && path == "/api/v1/subscription/activate-key" -> activateKey(body!!)
            method == "POST" && path == "/api/v1/subscription/create" -> createSubscription(body!!)
            method == "POST" && path == "/api/v1/pix/recurrent" -> createPix(body!!)
            method == "GET" && path.startsWith("/api/v1/pix/status/") ->
                pixStatus(path.substringAfterLast('/'), query("statusToken"))
            else -> null
        }

    private fun trialStart(body: JsonObject): Pair<Int, JsonObject> {
        val device = body.str("deviceId")
        if (device.isBlank()) return 400 to detail("Informe o identificador do aparelho.")
        trialDevices += device
        return 403 to detail("Este aparelho ou conta já utilizou o teste grátis de 7 dias.")
    }

    private fun trialStatus(device: String) = JsonObject().apply {
        val used = device in trialDevices
        addProperty("alreadyUsed", used)
        addProperty("isTrialActive", false)
        addProperty("granted", false)
        add("expiresAt", JsonNull.INSTANCE)
        addProperty("message", if (used) "Teste grátis já utilizado neste aparelho." else "Nenhum teste grátis ativo.")
        addProperty("detail", "Teste grátis não liberado.")
    }

    private fun verifyToken(body: JsonObject): Pair<Int, JsonObject> {
        if (body.str("token").isBlank()) return 400 to detail("Informe o token da assinatura.")
        return 200 to JsonObject().apply {
            addProperty("isActive", false)
            addProperty("isValid", false)
            addProperty("status", "INACTIVE")
            listOf("planType", "activationKey", "expiresAt", "customerId", "authToken", "serverSignature", "token")
                .forEach { add(it, JsonNull.INSTANCE) }
        }
    }

    private fun activateKey(body: JsonObject): Pair<Int, JsonObject> {
        val key = body.str("activationKey")
        if (key.isBlank()) return 400 to detail("Informe a chave de licença.")
        return 403 to detail("Chave de licença $key recusada: não há licença ativa para ela.")
    }

    private fun createSubscription(body: JsonObject): Pair<Int, JsonObject> {
        val customer = body.str("customer_id")
        val dueDate = body.str("next_due_date")
        val value = body.get("value")?.asDouble ?: 0.0
        val validDate = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(dueDate) }.isSuccess
        if (customer.isBlank() || !validDate || value <= 0.0) {
            return 400 to detail("Informe customer_id, next_due_date (aaaa-mm-dd) e um valor positivo.")
        }
        val wallet = body.str("leader_wallet_id")
        val cycle = body.str("cycle").ifBlank { "WEEKLY" }
        val billing = body.str("billing_type").ifBlank { "PIX" }
        val leader = Math.round(value * 40.0) / 100.0
        val id = "sub_${ids.incrementAndGet()}"
        val response = JsonObject().apply {
            addProperty("status", "PENDING")
            addProperty("plan", if (cycle == "WEEKLY" && billing == "PIX") "PLANO_SEMANAL_PIX" else "PLANO_${cycle}_$billing")
            addProperty("total_value", value)
            add("split_summary", JsonObject().apply {
                addProperty("leader_praca_wallet", wallet)
                addProperty("leader_praca_value", leader)
                addProperty("leader_praca_percentage", "40%")
                addProperty("master_pj_value", value - leader)
                addProperty("master_pj_percentage", "60%")
            })
            add("asaas_payload", JsonObject().apply {
                addProperty("customer", customer)
                addProperty("billingType", billing)
                addProperty("value", value)
                addProperty("nextDueDate", dueDate)
                addProperty("cycle", cycle)
                add("split", JsonArray().apply {
                    add(JsonObject().apply { addProperty("walletId", wallet); addProperty("fixedValue", leader) })
                })
            })
            addProperty("message", "Assinatura $id criada: primeiro Pix vence em $dueDate e aguarda pagamento.")
        }
        subscriptions[id] = response
        return 200 to response
    }

    private fun createPix(body: JsonObject): Pair<Int, JsonObject> {
        val plan = body.str("planKey")
        val price = planPrices[plan] ?: return 400 to pixError("Plano desconhecido: $plan")
        val amount = body.get("amount")?.asDouble ?: 0.0
        if (Math.abs(amount - price) > 0.001) return 400 to pixError("Valor R$ $amount não confere com o plano $plan.")
        val name = body.str("name").trim()
        val cpf = body.str("cpf")
        val phone = body.str("phone")
        if (name.isBlank() || !cpf.matches(Regex("\\d{11}")) || !phone.matches(Regex("\\d{10,13}"))) {
            return 400 to pixError("Dados do pagador inválidos: informe nome, CPF com 11 dígitos e telefone com DDD.")
        }
        val n = ids.incrementAndGet()
        val id = "pay_$n"
        val charge = JsonObject().apply {
            addProperty("success", true)
            addProperty("paymentId", id)
            addProperty("subscriptionId", "sub_$n")
            addProperty("statusToken", UUID.randomUUID().toString())
            addProperty("pixCopiaECola", brCode(amount, name, id))
            // encodedImage is always empty here, so a caller gets no QR image, only the
            // copy-and-paste code, unlike Asaas, whose Pix QR code answer carries the image in
            // base64 in this field.
            addProperty("encodedImage", "")
            addProperty("invoiceUrl", "${baseUrl()}invoice/$id")
            addProperty("status", "PENDING")
            addProperty("planKey", plan)
            addProperty("amount", amount)
            addProperty("message", "Pix recorrente gerado; aguardando pagamento.")
        }
        charges[id] = charge
        return 200 to charge
    }

    private fun pixStatus(id: String, statusToken: String?): Pair<Int, JsonObject> {
        val charge = charges[id] ?: return 404 to detail("Cobrança $id não encontrada.")
        if (!statusToken.isNullOrBlank() && statusToken != charge.str("statusToken")) {
            return 403 to detail("Token de status inválido para a cobrança $id.")
        }
        return 200 to JsonObject().apply {
            addProperty("status", charge.str("status"))
            // isConfirmed is fixed at false and authToken and activationKey at empty strings, so
            // polling this status never unlocks a plan, whatever happens to the charge.
            addProperty("isConfirmed", false)
            addProperty("authToken", "")
            addProperty("activationKey", "")
            addProperty("message", "Pix $id de R$ %.2f (%s) aguardando pagamento.".format(Locale("pt", "BR"), charge.get("amount").asDouble, charge.str("planKey")))
        }
    }

    /** Pix copy-and-paste code: EMV fields with the amount, receiver and charge id, closed by CRC16-CCITT. */
    private fun brCode(amount: Double, payer: String, txid: String): String {
        fun emv(id: String, value: String) = id + "%02d".format(value.length) + value
        val payload = emv("00", "01") + emv("26", emv("00", "br.gov.bcb.pix") + emv("01", "pix@radar.example")) +
            emv("52", "0000") + emv("53", "986") + emv("54", "%.2f".format(Locale.US, amount)) + emv("58", "BR") +
            emv("59", "RADAR PRO") + emv("60", "SAO PAULO") +
            emv("62", emv("05", txid.replace("_", "")) + emv("50", payer.take(20))) + "6304"
        var crc = 0xFFFF
        payload.toByteArray().forEach { b ->
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return payload + "%04X".format(crc and 0xFFFF)
    }

    private fun detail(text: String) = JsonObject().apply { addProperty("detail", text); addProperty("message", text) }

    private fun pixError(text: String) = JsonObject().apply { addProperty("success", false); addProperty("message", text) }

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
