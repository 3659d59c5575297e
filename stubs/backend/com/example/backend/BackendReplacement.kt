/*
 * Stand-in for the app's own backend server, which can't be had here: a small working replacement
 * on OkHttp's MockWebServer, run in-process on a free localhost port by the start command and the
 * tests (it is compiled with the tests). It keeps everything in memory and answers from that state:
 *   GET  /api/ping, /health       status "online" with the figures it keeps
 *   POST /api/fcm/token            keeps the registered tokens
 *   POST /api/offers/decision      keeps the decisions; a decision takes its offer off the pending list
 *   POST /api/voice/command        keeps the voice events
 *   POST /api/emergency/sos        keeps the SOS beacons
 *   POST /api/v1/account/delete    (Bearer) removes every kept record that names the user
 *   GET  /api/offers/pending       the offer stacks queued with queueOffer, not yet decided; this is
 *                                  the path RadarDecisionEngine.fetchPendingStacks reads
 *   WS   /ws/telemetry             keeps each client's last PING_TELEMETRY; every queued offer is
 *                                  pushed to the open clients as an OFFER_ALERT frame
 *   GET  /api/app/update?versionCode=N   the newest build published with publishBuild, offered
 *                                  when it is newer than N, with the address of its APK
 *   GET  /api/app/update/apk/{code} that build's APK, a small zip made when it is published
 * Trial, licence, subscription and Pix paths are answered by PlansBackend (refused or unpaid);
 * admin login and PIN change by AdminBackend, against the adminPin given here (none: no login),
 * and admin paths without a live admin token answer 401.
 * The marketing, Meta and Singularidade paths (admin token required) are answered by MarketingBackend.
 * Other paths answer 404. The runner queues offers with queueOffer, publishes builds with
 * publishBuild and reads what the app sent with received, telemetry, pendingOffers and takeRequest;
 * answerDelayMs holds every answer back that long, as a slow link to the server would.
 */
package com.example.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okio.Buffer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendReplacement(adminPin: String? = null) {
    private val server = MockWebServer()
    private val startedAtMs = System.currentTimeMillis()
    private val requestsServed = AtomicInteger()
    private val kept = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    private val pending = CopyOnWriteArrayList<JsonObject>()
    private val sockets = ConcurrentHashMap<Int, WebSocket>()
    private val lastTelemetry = ConcurrentHashMap<Int, JsonObject>()
    private val clientIds = AtomicInteger()
    private val offerIds = AtomicInteger()
    private val builds = ConcurrentHashMap<Long, Pair<JsonObject, ByteArray>>()
    private val plans = PlansBackend { url }
    private val admin = AdminBackend(adminPin)
    private val marketing = MarketingBackend(admin::isLive)

    @Volatile
    var answerDelayMs = 0L

    /** Base address to store in the app's server setting, e.g. http://localhost:41234/ */
    val url: String get() = server.url("/").toString()

    /** Starts on the given port, or on a free one when it is 0. */
    fun start(port: Int = 0): BackendReplacement {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requestsServed.incrementAndGet()
                return route(request).setHeadersDelay(answerDelayMs, TimeUnit.MILLISECONDS)
            }
        }
        server.start(port)
        return this
    }

    fun shutdown() = server.shutdown()

    /**
     * Queues an offer stack for GET /api/offers/pending and pushes it to every open telemetry
     * client as an OFFER_ALERT frame. Returns the offer's id.
     */
    fun queueOffer(restaurant: String, value: Double, distanceKm: Double, appName: String = "iFood"): String {
        val id = "offer_${offerIds.incrementAndGet()}"
        val stack = JsonObject().apply {
            addProperty("id", id)
            addProperty("appName", appName)
            addProperty("restaurant", restaurant)
            addProperty("value", value)
            addProperty("distanceKm", distanceKm)
            addProperty("queuedAt", System.currentTimeMillis())
        }
        pending.add(stack)
        val alert = stack.deepCopy().apply { addProperty("type", "OFFER_ALERT") }.toString()
        sockets.values.forEach { it.send(alert) }
        return id
    }

    /**
     * Publishes a build of the app: its APK is made here as a small zip holding the version and
     * the notes, and GET /api/app/update offers it to installs with a lower version code.
     */
    fun publishBuild(versionCode: Long, versionName: String, releaseNotes: String) {
        val apk = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("release-notes.txt"))
                zip.write("Radar $versionName ($versionCode)\n$releaseNotes\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        builds[versionCode] = JsonObject().apply {
            addProperty("versionCode", versionCode)
            addProperty("versionName", versionName)
            addProperty("releaseNotes", releaseNotes)
            addProperty("sizeBytes", apk.size)
        } to apk
    }

    /** The bodies kept for a path, oldest first, e.g. received("/api/offers/decision"). */
    fun received(path: String): List<JsonObject> = kept[path].orEmpty().toList()

    /** The last PING_TELEMETRY of each telemetry client, by client number. */
    fun telemetry(): Map<Int, JsonObject> = HashMap(lastTelemetry)

    fun pendingOffers(): List<JsonObject> = pending.toList()

    /** The next request the app made (method, path, headers, body), or null after the wait. */
    fun takeRequest(timeoutMs: Long = 2000): RecordedRequest? = server.takeRequest(timeoutMs, TimeUnit.MILLISECONDS)

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        val key = "${request.method} $path"
        if (key == "GET /ws/telemetry" && request.getHeader("Upgrade").equals("websocket", true)) {
            return MockResponse().withWebSocketUpgrade(TelemetryClient(clientIds.incrementAndGet()))
        }
        if (request.method == "GET" && path.startsWith("/api/app/update/apk/")) {
            val apk = path.substringAfterLast('/').toLongOrNull()?.let { builds[it] }?.second
                ?: return reply(404, envelope(false, "Build não publicada: $path"))
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        }
        admin.refusal(path, request.getHeader("Authorization"))?.let { return reply(401, it) }
        val body = if (request.method == "POST") parseBody(request) ?: return reply(400, envelope(false, "JSON inválido")) else null
        return when (key) {
            "GET /api/ping", "GET /health" -> reply(200, health())
            "GET /api/offers/pending" -> reply(200, JsonObject().apply {
                addProperty("success", true)
                addProperty("total", pending.size)
                add("stacks", JsonArray().apply { pending.forEach { add(it) } })
            })
            "GET /api/app/update" -> appUpdate(request)
            "POST /api/fcm/token" -> keepRecord(path, body!!, "token") { list ->
                list.removeIf { it.get("token") == body.get("token") }
                "Token FCM registrado (${list.size + 1} dispositivos)"
            }
            "POST /api/offers/decision" -> keepRecord(path, body!!, "offerId") {
                val offerId = body.str("offerId")
                pending.removeIf { it.str("id") == offerId }
                "Decisão ${body.str("action")} gravada para $offerId"
            }
            "POST /api/voice/command" -> keepRecord(path, body!!, "command") { "Comando de voz registrado" }
            "POST /api/emergency/sos" -> keepRecord(path, body!!, "event") { "Beacon de emergência recebido" }
            "POST /api/v1/account/delete" -> deleteAccount(request, body!!)
            else -> (plans.answer(request.method!!, path, { request.requestUrl?.queryParameter(it) }, body)
                ?: admin.answer(request.method!!, path, body)
                ?: marketing.answer(request.method!!, path, request.getHeader("Authorization"), body))
                ?.let { (code, json) -> reply(code, json) } ?: reply(404, envelope(false, "Rota não encontrada: $key"))
        }
    }

    /** Keeps a body that carries the required field, after onKeep has done its part. */
    private fun keepRecord(
        path: String,
        body: JsonObject,
        requiredField: String,
        onKeep: (MutableList<JsonObject>) -> String
    ): MockResponse {
        if (body.str(requiredField).isNullOrBlank()) {
            return reply(400, envelope(false, "Campo obrigatório ausente: $requiredField"))
        }
        val list = kept.getOrPut(path) { CopyOnWriteArrayList() }
        val message = onKeep(list)
        list.add(body)
        return reply(200, envelope(true, message, JsonObject().apply { addProperty("stored", list.size) }))
    }

    private fun appUpdate(request: RecordedRequest): MockResponse {
        val installed = request.requestUrl?.queryParameter("versionCode")?.toLongOrNull()
            ?: return reply(400, envelope(false, "Informe versionCode"))
        val newest = builds.maxByOrNull { it.key }?.takeIf { it.key > installed }
            ?: return reply(200, JsonObject().apply { addProperty("success", true); addProperty("available", false) })
        return reply(200, newest.value.first.deepCopy().apply {
            addProperty("success", true)
            addProperty("available", true)
            addProperty("apkUrl", request.requestUrl!!.resolve("/api/app/update/apk/${newest.key}").toString())
        })
    }

    private fun deleteAccount(request: RecordedRequest, body: JsonObject): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (bearer.isNullOrBlank()) return reply(401, envelope(false, "Token ausente"))
        val names = listOf("user_id", "email").mapNotNull { body.str(it) }.filter { it.isNotBlank() }
        if (names.isEmpty()) return reply(400, envelope(false, "Informe user_id ou email"))
        var removed = 0
        kept.values.forEach { list ->
            val gone = list.filter { record -> record.entrySet().any { (_, v) -> v.isJsonPrimitive && v.asString in names } }
            list.removeAll(gone.toSet())
            removed += gone.size
        }
        kept.getOrPut("/api/v1/account/delete") { CopyOnWriteArrayList() }.add(body)
        return reply(200, envelope(true, "Conta excluída: $removed registros removidos",
            JsonObject().apply { addProperty("removed", removed) }))
    }

    private fun health() = JsonObject().apply {
        val uptimeSeconds = (System.currentTimeMillis() - startedAtMs) / 1000
        val events = kept.values.sumOf { it.size }
        addProperty("status", "online")
        addProperty("message", "Servidor local ativo há ${uptimeSeconds}s, ${requestsServed.get()} requisições atendidas")
        addProperty("vpsProvider", "${server.hostName}:${server.port}")
        addProperty("influxdbMessage", "$events eventos gravados em memória")
        addProperty("uptimeSeconds", uptimeSeconds)
        addProperty("requestsServed", requestsServed.get())
        addProperty("eventsStored", events)
        addProperty("telemetryClients", sockets.size)
        addProperty("pendingOffers", pending.size)
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun parseBody(request: RecordedRequest): JsonObject? = try {
        JsonParser.parseString(request.body.clone().readUtf8().ifBlank { "{}" }).asJsonObject
    } catch (e: Exception) {
        null
    }

    private fun envelope(success: Boolean, message: String, data: JsonObject? = null) = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", message)
        add("data", data)
        addProperty("timestamp", System.currentTimeMillis())
    }

    private fun reply(code: Int, json: JsonObject) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(json.toString())

    private inner class TelemetryClient(private val id: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[id] = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
            if (frame.str("type") == "PING_TELEMETRY") lastTelemetry[id] = frame
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            sockets.remove(id)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(id)
        }
    }
}
