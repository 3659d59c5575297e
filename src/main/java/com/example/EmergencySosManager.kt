/*
 * Runs a silent SOS flow and keeps the emergency contacts and the alert history behind it, all
 * held as observable state flows and saved as JSON strings in one private preferences file.
 * `initialize` must run first so the saved contacts and logs are loaded. A countdown (or a direct
 * call) leads to `triggerSosImmediately`, which picks a position, builds the alert text, queues a
 * background work request and adds a log entry. The worker reports back through
 * `recordWorkerExecutionSuccess`, and `resolveSos` closes the incident. The manual WhatsApp, SMS
 * and share senders reuse the last alert text unless they are given another message.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ==============================================================================
// Gerenciador Singleton de Emergência e SOS Silencioso (EmergencySosManager)
// ==============================================================================
object EmergencySosManager {

    private const val TAG = "EmergencySosManager"
    private const val PREFS_NAME = "radar_emergency_sos_prefs"
    /**
     * The `_v1` keys hold JSON arrays, and the active-SOS key is declared but not read or written
     * by any method here.
     */
    private const val KEY_CONTACTS_JSON = "saved_emergency_contacts_v1"
    private const val KEY_LOGS_JSON = "saved_emergency_logs_v1"
    private const val KEY_ACTIVE_SOS_ID = "active_sos_incident_id"

    /**
     * Set only after both lists are loaded, so a second `initialize` call returns at once and
     * cannot overwrite contacts edited since.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Runs on the main dispatcher, so the countdown's state updates and haptic calls happen on the
     * main thread.
     */
    private val managerScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds at most one running countdown; every start, cancel and trigger cancels it first, so
     * two countdowns never overlap.
     */
    private var countdownJob: Job? = null

    // Estados expostos
    private val _sosState = MutableStateFlow<EmergencySosState>(EmergencySosState.Idle)
    /**
     * Moves through Idle, Countdown, Active and Resolved; `resetToIdle` and `cancelSosCountdown`
     * are the only ways back to Idle.
     */
    val sosState: StateFlow<EmergencySosState> = _sosState.asStateFlow()

    private val _emergencyContacts = MutableStateFlow<List<EmergencyContact>>(emptyList())
    val emergencyContacts: StateFlow<List<EmergencyContact>> = _emergencyContacts.asStateFlow()

    private val _historyLogs = MutableStateFlow<List<EmergencySosLogEntry>>(emptyList())
    val historyLogs: StateFlow<List<EmergencySosLogEntry>> = _historyLogs.asStateFlow()

    // Última mensagem de despacho
    private val _lastDispatchedMessage = MutableStateFlow<String>("")
    /**
     * Stays empty until the first trigger, and the manual senders fall back to it when they are
     * given no message of their own.
     */
    val lastDispatchedMessage: StateFlow<String> = _lastDispatchedMessage.asStateFlow()

    /**
     * Returns the same object every time and makes sure it is initialized with the given context.
     */
    fun getInstance(context: Context): EmergencySosManager {
        initialize(context)
        return this
    }

    /**
     * Later calls return at once, so the first call's context decides which preferences file is
     * read.
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Carregar contatos salvos
        val jsonContacts = prefs.getString(KEY_CONTACTS_JSON, null)
        // A missing or blank string gives the defaults; a string that fails to parse or holds no
        // contacts also gives the defaults, through `parseContactsFromJson`.
        val loadedContacts = if (!jsonContacts.isNullOrBlank()) {
            parseContactsFromJson(jsonContacts)
        } else {
            // Contatos padrão
            getDefaultEmergencyContacts()
        }
        _emergencyContacts.value = loadedContacts
        // Defaults are written back only when nothing was stored, so a saved list that parses to
        // nothing is left as stored.
        if (jsonContacts.isNullOrBlank()) {
            saveContactsToPrefs(prefs, loadedContacts)
        }

        // Carregar Logs
        val jsonLogs = prefs.getString(KEY_LOGS_JSON, null)
        // Logs start empty when nothing is stored, and nothing is written back in that case.
        if (!jsonLogs.isNullOrBlank()) {
            _historyLogs.value = parseLogsFromJson(jsonLogs)
        }

        isInitialized = true
        Log.i(TAG, "EmergencySosManager inicializado com ${loadedContacts.size} contatos e ${_historyLogs.value.size} logs.")
    }

    /**
     * Seeds the contact list on first run; each entry gets whatever id `EmergencyContact` assigns
     * by default.
     */
    private fun getDefaultEmergencyContacts(): List<EmergencyContact> {
        return listOf(
            EmergencyContact(
                name = "Família / Contato de Confiança",
                phone = "11900000001",
                relationship = "Família",
                isWhatsAppEnabled = true,
                isSmsEnabled = true
            ),
            EmergencyContact(
                name = "Central de Apoio / Ponto de Encontro",
                phone = "11900000002",
                relationship = "Base Motoboys",
                isWhatsAppEnabled = true,
                isSmsEnabled = true
            ),
            EmergencyContact(
                name = "Amigo Piloto / Parceiro de Rota",
                phone = "11900000003",
                relationship = "Colega de Entrega",
                isWhatsAppEnabled = true,
                isSmsEnabled = false
            )
        )
    }

    /**
     * Inicia a contagem regressiva de cancelamento do S.O.S silencioso (5 segundos).
     */
    fun startSosCountdown(context: Context, onTriggered: () -> Unit = {}) {
        // Restarting replaces any countdown already running instead of adding a second one.
        countdownJob?.cancel()

        // Fixed once before the loop, so every Countdown state carries the same target time, five
        // seconds after the call.
        val triggerTimestamp = System.currentTimeMillis() + 5000L
        countdownJob = managerScope.launch {
            // Loop de 5 a 1
            for (sec in 5 downTo 1) {
                // Emits 5 at t=0, 4 at t=1s, and so on down to 1 at t=4s; the trigger then fires
                // at about t=5s.
                _sosState.value = EmergencySosState.Countdown(
                    secondsRemaining = sec,
                    triggerTimestampMillis = triggerTimestamp
                )
                // Haptic leve a cada segundo contado
                HapticFeedbackHelper.vibrateSosCountdownTick(context)
                // This suspension is where cancellation takes effect, so a cancel during any tick
                // stops the loop before the trigger.
                delay(1000L)
            }

            // Disparar de fato o SOS!
            triggerSosImmediately(context)
            // Runs only when the countdown finished without being cancelled, after the Active
            // state and log entry are already in place.
            onTriggered()
        }
    }

    /**
     * Always ends in Idle and vibrates, even when no countdown was running.
     */
    fun cancelSosCountdown(context: Context) {
        countdownJob?.cancel()
        countdownJob = null
        _sosState.value = EmergencySosState.Idle
        HapticFeedbackHelper.vibrateDecline(context)
        Log.d(TAG, "Contagem regressiva de SOS cancelada pelo usuário.")
    }

    /**
     * Dispara imediatamente o alerta SOS silencioso e enfileira o protocolo WorkManager em segundo plano.
     */
    fun triggerSosImmediately(context: Context, deliveryInfo: String? = null) {
        // A direct trigger also stops any pending countdown, so the alert is not sent a second
        // time when the countdown ends.
        countdownJob?.cancel()
        countdownJob = null

        // Obter localização atual precisa
        val currentLoc = LocationService.globalLocationState.value
        // Posição do serviço global, ou coordenada fixa se ele ainda não tiver nenhuma
        val hasStateFix = currentLoc.latitude != 0.0 && currentLoc.longitude != 0.0
        // A zero latitude or longitude counts as no fix, so the fixed fallback coordinates are
        // used in that case.
        val fallbackLat = if (hasStateFix) currentLoc.latitude else -23.561684
        val fallbackLng = if (hasStateFix) currentLoc.longitude else -46.655981

        val activeLat: Double
        val activeLng: Double
        val accuracy = currentLoc.accuracyMeters
        val speedKmh = currentLoc.currentSpeedKmh

        // The global service position is used only while tracking is on and a fix exists;
        // otherwise the platform's last known GPS fix is tried, then the network fix, then the
        // fallback.
        if (currentLoc.isTracking && hasStateFix) {
            activeLat = currentLoc.latitude
            activeLng = currentLoc.longitude
        } else {
            // Tentar pegar do gerenciador nativo se não estiver no service global
            var capturedLat: Double? = null
            var capturedLng: Double? = null

            try {
                // A cast that fails gives null instead of throwing, so the elvis chain below
                // simply yields no position.
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                // Can throw SecurityException without location permission; the catch below turns
                // that into the fallback coordinates.
                val lastLoc = lm?.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                    ?: lm?.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                if (lastLoc != null) {
                    capturedLat = lastLoc.latitude
                    capturedLng = lastLoc.longitude
                }
            } catch (e: Exception) {
                // Fallback silencioso
            }

            // Each coordinate falls back on its own, but both are captured together, so they
            // always come from the same source.
            activeLat = capturedLat ?: fallbackLat
            activeLng = capturedLng ?: fallbackLng
        }

        // String interpolation of the Double values gives the plain decimal coordinates as the
        // query, for example `?q=-23.5,-46.6`.
        val mapsLink = "https://maps.google.com/?q=$activeLat,$activeLng"
        // Formats the local wall-clock time, for example 14:05:09 - 03/02/2024 in the order hour,
        // minute, second, day, month, year.
        val formatter = SimpleDateFormat("HH:mm:ss - dd/MM/yyyy", Locale.getDefault())
        val timeStr = formatter.format(Date())

        // The delivery line is added only when the info is neither null nor blank.
        val message = buildString {
            append("🚨 ALERTA SOS SILENCIOSO - RADAR DELIVERY 🚨\n")
            append("Preciso de ajuda urgente durante rota de entrega!\n\n")
            append("📍 Minha Localização em Tempo Real:\n$mapsLink\n\n")
            // `Locale.US` keeps a dot as the decimal separator, so 42.37 is written as 42.4
            // whatever the device locale is.
            append("⚡ Velocidade: ${String.format(Locale.US, "%.1f", speedKmh)} km/h\n")
            append("🎯 Precisão GPS: ±${accuracy.toInt()} metros\n")
            append("⏰ Horário do Alerta: $timeStr\n")
            if (!deliveryInfo.isNullOrBlank()) {
                append("📦 Entrega: $deliveryInfo\n")
            }
            append("\n[Alerta prioritário gerado pelo app Radar Delivery]")
        }

        // Published before the work is queued, so the manual senders can use this text at once.
        _lastDispatchedMessage.value = message

        // Enfileirar no WorkManager em segundo plano
        val workId = enqueueWorkManagerSilentAlert(
            context = context,
            lat = activeLat,
            lng = activeLng,
            speedKmh = speedKmh,
            mapsUrl = mapsLink,
            message = message,
            contactsCount = _emergencyContacts.value.size,
            deliveryInfo = deliveryInfo ?: "Em rota ativa"
        )

        // Inserir log local no histórico imediatamente
        val newLog = EmergencySosLogEntry(
            latitude = activeLat,
            longitude = activeLng,
            speedKmh = speedKmh,
            mapsUrl = mapsLink,
            contactsNotifiedCount = _emergencyContacts.value.size,
            workManagerId = workId,
            status = "Alerta Silencioso Disparado",
            networkDelivered = false
        )
        // New entries are put at the front, so the list runs from newest to oldest; this order is
        // what lets `saveLogsToPrefs` keep the newest twenty.
        val updatedLogs = listOf(newLog) + _historyLogs.value
        _historyLogs.value = updatedLogs
        // Only the newest twenty entries are saved, while the in-memory list keeps them all until
        // the process ends.
        saveLogsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), updatedLogs)

        // The WorkManager id is stored here so that `resolveSos` can find the matching log entry
        // later.
        _sosState.value = EmergencySosState.Active(
            timestampMillis = System.currentTimeMillis(),
            latitude = activeLat,
            longitude = activeLng,
            speedKmh = speedKmh,
            mapsUrl = mapsLink,
            workManagerId = workId,
            contactsNotifiedCount = _emergencyContacts.value.size,
            networkDelivered = false
        )

        // Vibração de confirmação S.O.S silencioso
        HapticFeedbackHelper.vibrateSilentSosConfirmation(context)
        Log.i(TAG, "🚨 SOS Silencioso disparado com sucesso! WorkManager ID: $workId")
    }

    /**
     * Returns the id of the request as a string; this id links the Active state, the log entry and
     * the worker's callback.
     */
    private fun enqueueWorkManagerSilentAlert(
        context: Context,
        lat: Double,
        lng: Double,
        speedKmh: Double,
        mapsUrl: String,
        message: String,
        contactsCount: Int,
        deliveryInfo: String
    ): String {
        // Input Data para o Worker
        val inputData = workDataOf(
            "extra_latitude" to lat,
            "extra_longitude" to lng,
            "extra_speed_kmh" to speedKmh,
            "extra_maps_url" to mapsUrl,
            "extra_message" to message,
            "extra_timestamp" to System.currentTimeMillis(),
            "extra_contacts_count" to contactsCount,
            "extra_delivery_info" to deliveryInfo
        )

        // If the worker asks for a retry, the delay starts at 15 seconds and grows exponentially.
        val workRequest = OneTimeWorkRequestBuilder<EmergencySilentAlertWorker>()
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
            .build()

        // REPLACE uses one fixed unique name, so a new trigger cancels any alert still pending and
        // queues the new one in its place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "work_radar_emergency_sos_silent",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )

        // The id exists as soon as the request is built, so it can be returned before the work
        // runs.
        return workRequest.id.toString()
    }

    /**
     * Callback do Worker quando ele conclui a rede.
     */
    fun recordWorkerExecutionSuccess(
        context: Context,
        workId: String,
        timestamp: Long,
        lat: Double,
        lng: Double,
        speedKmh: Double,
        mapsUrl: String,
        contactsCount: Int,
        networkDelivered: Boolean
    ) {
        // The worker may run in a new process, so the saved logs are loaded before they are updated.
        initialize(context)
        // Atualizar o estado ativo
        val current = _sosState.value
        // The Active state is changed only if it is still showing; once the incident is resolved
        // or reset, only the log entry is updated.
        if (current is EmergencySosState.Active) {
            _sosState.value = current.copy(networkDelivered = networkDelivered)
        }

        // Atualizar log no histórico de emergências
        val updatedLogs = _historyLogs.value.map { log ->
            if (log.workManagerId == workId) {
                // Matches on the WorkManager id, so an id that is in no entry leaves the list
                // unchanged.
                log.copy(
                    status = if (networkDelivered) "Entregue à Central & Contatos" else "Alerta Salvo Localmente",
                    networkDelivered = networkDelivered
                )
            } else {
                log
            }
        }
        _historyLogs.value = updatedLogs
        saveLogsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), updatedLogs)
    }

    /**
     * Works from any state, but a log entry is marked and saved only when an Active incident is
     * open.
     */
    fun resolveSos(context: Context) {
        val current = _sosState.value
        val now = System.currentTimeMillis()
        // The same `now` is used for `resolvedAtMillis` and for the Resolved state, so both carry
        // the same time.
        if (current is EmergencySosState.Active) {
            // Marcar no log como resolvido
            val updatedLogs = _historyLogs.value.map { log ->
                if (log.workManagerId == current.workManagerId) {
                    log.copy(
                        status = "Ocorrência Finalizada - Entregador Seguro",
                        resolvedAtMillis = now
                    )
                } else {
                    log
                }
            }
            _historyLogs.value = updatedLogs
            saveLogsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), updatedLogs)
        }

        // With no Active incident, the Resolved state gets an empty incident id.
        _sosState.value = EmergencySosState.Resolved(
            timestampMillis = now,
            loggedIncidentId = if (current is EmergencySosState.Active) current.workManagerId else ""
        )
        HapticFeedbackHelper.vibrateSuccess(context)
        Log.i(TAG, "Ocorrência de SOS finalizada com sucesso. Entregador seguro.")
    }

    /**
     * Sets Idle without cancelling a running countdown, which would then set a Countdown state
     * again on its next tick.
     */
    fun resetToIdle() {
        _sosState.value = EmergencySosState.Idle
    }

    // --- Operações de CRUD de Contatos de Emergência ---

    fun addContact(context: Context, contact: EmergencyContact) {
        // Duplicates are not checked, so adding a contact whose id is already present leaves two
        // entries with that id.
        val list = _emergencyContacts.value.toMutableList()
        list.add(contact)
        _emergencyContacts.value = list
        saveContactsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), list)
    }

    fun removeContact(context: Context, contactId: String) {
        // Removes every entry with this id; an id that is not present leaves the list unchanged,
        // but it is still saved.
        val list = _emergencyContacts.value.filter { it.id != contactId }
        _emergencyContacts.value = list
        saveContactsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), list)
    }

    fun updateContact(context: Context, updated: EmergencyContact) {
        // Replaces all entries with a matching id and keeps their positions; an unknown id changes
        // nothing.
        val list = _emergencyContacts.value.map { contact ->
            if (contact.id == updated.id) updated else contact
        }
        _emergencyContacts.value = list
        saveContactsToPrefs(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), list)
    }

    // --- Disparo Manual de Canais de Emergência (WhatsApp & SMS Fallback) ---

    fun sendSosViaWhatsApp(context: Context, contact: EmergencyContact, customMessage: String? = null): Boolean {
        // Any failure to open the link, such as no app able to handle it, falls through to SMS,
        // and the result of that SMS attempt is returned.
        return try {
            // Limpar telefone (remover traços, espaços, parênteses)
            val rawPhone = contact.phone.replace("[^0-9]".toRegex(), "")
            // Only digits are kept, then the prefix 55 is added to numbers of 11 digits or fewer,
            // which are local numbers, even those whose area code is 55. For example,
            // (21) 98765-4321 becomes 21987654321 and then 5521987654321.
            val formattedPhone = if (rawPhone.length > 11) rawPhone else "55$rawPhone"

            // If there is no custom message and no trigger has run yet, the text is the empty
            // string.
            val msgToSend = customMessage ?: _lastDispatchedMessage.value
            val encodedMsg = Uri.encode(msgToSend)
            // `Uri.encode` escapes spaces, line breaks and emoji, so the whole message survives as
            // one query value.
            val url = "https://api.whatsapp.com/send?phone=$formattedPhone&text=$encodedMsg"

            // NEW_TASK lets the activity start from a non-activity context, such as the
            // application context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao abrir WhatsApp para contato ${contact.name}: ${e.message}. Executando fallback para SMS...")
            // Chamar Fallback SMS
            sendSosViaSms(context, contact, customMessage)
        }
    }

    /**
     * Opens the SMS app with the text filled in and does not send it; true means only that the
     * activity was started.
     */
    fun sendSosViaSms(context: Context, contact: EmergencyContact, customMessage: String? = null): Boolean {
        return try {
            val msgToSend = customMessage ?: _lastDispatchedMessage.value
            // Unlike the WhatsApp path, a plus sign is kept, so +55 11 9000-0001 becomes
            // +551190000001.
            val cleanedPhone = contact.phone.replace("[^0-9+]".toRegex(), "")

            val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                // The smsto scheme limits the handlers to messaging apps, and `sms_body` is the
                // extra they read for the message text.
                data = Uri.parse("smsto:$cleanedPhone")
                putExtra("sms_body", msgToSend)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(smsIntent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao disparar SMS para contato ${contact.name}: ${e.message}")
            false
        }
    }

    /**
     * Opção Compartilhar Localização Geral (OS Share Intent).
     */
    fun shareDistressLocation(context: Context, message: String? = null) {
        // Failures are only logged, and the caller gets no result to check.
        try {
            val msgToSend = message ?: _lastDispatchedMessage.value
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, msgToSend)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val chooser = Intent.createChooser(shareIntent, "Enviar SOS de Emergência via:")
            // The chooser is itself started as an activity, so it needs its own NEW_TASK flag when
            // the context is not an activity.
            chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao abrir chooser de compartilhamento de emergência", e)
        }
    }

    // --- Persistência interna via SharedPreferences em JSON ---

    private fun saveContactsToPrefs(prefs: SharedPreferences, contacts: List<EmergencyContact>) {
        // Writes exactly the keys that `parseContactsFromJson` reads back, so any key renamed here
        // must be renamed there too.
        val arr = JSONArray()
        contacts.forEach { c ->
            val obj = JSONObject().apply {
                put("id", c.id)
                put("name", c.name)
                put("phone", c.phone)
                put("relationship", c.relationship)
                put("isWhatsApp", c.isWhatsAppEnabled)
                put("isSms", c.isSmsEnabled)
            }
            arr.put(obj)
        }
        // `apply()` writes to disk asynchronously, so the in-memory flow is always updated before
        // the saved copy.
        prefs.edit().putString(KEY_CONTACTS_JSON, arr.toString()).apply()
    }

    /**
     * Entries are read in order, and a missing key gets its default, such as a new random id or an
     * empty phone.
     */
    private fun parseContactsFromJson(json: String): List<EmergencyContact> {
        val list = mutableListOf<EmergencyContact>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    EmergencyContact(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        name = obj.optString("name", "Contato"),
                        phone = obj.optString("phone", ""),
                        relationship = obj.optString("relationship", "Geral"),
                        isWhatsAppEnabled = obj.optBoolean("isWhatsApp", true),
                        isSmsEnabled = obj.optBoolean("isSms", true)
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao desserializar contatos de emergência", e)
        }
        // If parsing fails partway, the contacts read before the bad entry are kept; only an empty
        // result falls back to the defaults.
        return list.ifEmpty { getDefaultEmergencyContacts() }
    }

    private fun saveLogsToPrefs(prefs: SharedPreferences, logs: List<EmergencySosLogEntry>) {
        val arr = JSONArray()
        // Reter no máximo 20 registros no prefs interno
        val boundedLogs = logs.take(20)
        // Stores the timestamp and the optional resolution time as epoch milliseconds.
        boundedLogs.forEach { l ->
            val obj = JSONObject().apply {
                put("id", l.id)
                put("timestamp", l.timestampMillis)
                put("lat", l.latitude)
                put("lng", l.longitude)
                put("speed", l.speedKmh)
                put("mapsUrl", l.mapsUrl)
                put("contactsCount", l.contactsNotifiedCount)
                put("workManagerId", l.workManagerId)
                put("status", l.status)
                put("networkDelivered", l.networkDelivered)
                // The key is left out when the entry is unresolved, and the parser reads a missing
                // key back as null.
                if (l.resolvedAtMillis != null) {
                    put("resolvedAt", l.resolvedAtMillis)
                }
            }
            arr.put(obj)
        }
        // Overwrites the whole stored array each time, so entries past the newest twenty are
        // dropped from the saved copy.
        prefs.edit().putString(KEY_LOGS_JSON, arr.toString()).apply()
    }

    /**
     * A missing timestamp becomes the time of parsing, and missing coordinates become 0.0.
     */
    private fun parseLogsFromJson(json: String): List<EmergencySosLogEntry> {
        val list = mutableListOf<EmergencySosLogEntry>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    EmergencySosLogEntry(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        timestampMillis = obj.optLong("timestamp", System.currentTimeMillis()),
                        latitude = obj.optDouble("lat", 0.0),
                        longitude = obj.optDouble("lng", 0.0),
                        speedKmh = obj.optDouble("speed", 0.0),
                        mapsUrl = obj.optString("mapsUrl", ""),
                        contactsNotifiedCount = obj.optInt("contactsCount", 0),
                        workManagerId = obj.optString("workManagerId", ""),
                        status = obj.optString("status", ""),
                        networkDelivered = obj.optBoolean("networkDelivered", false),
                        resolvedAtMillis = if (obj.has("resolvedAt")) obj.optLong("resolvedAt") else null
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao desserializar logs de emergência", e)
        }
        // Unlike contacts, an empty or unreadable log store gives an empty list and no defaults.
        return list
    }
}
