/*
 * Sends a silent emergency alert from a background coroutine worker that runs on the IO
 * dispatcher. It reads location, speed, message and context from its input data and vibrates to
 * confirm. It then POSTs a JSON beacon to a server whose base address comes from shared
 * preferences, and texts each SMS-enabled contact if SEND_SMS is granted. The vibration, network,
 * SMS and broadcast steps each catch their own exceptions, so a failure in one does not stop the
 * later ones. The network flag and the SMS counter decide the recorded status, the broadcast
 * extras, the output data and whether the worker asks for a retry.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * WorkManager builds this worker with input data stored under the KEY_ constants below. Every key
 * is optional and has a fallback in doWork.
 */
class EmergencySilentAlertWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * The HTTP request and the SMS calls block, so the whole flow runs on Dispatchers.IO. The
     * Result returned is the value of the final if/else.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val latitude = inputData.getDouble(KEY_LATITUDE, -23.561684)
        val longitude = inputData.getDouble(KEY_LONGITUDE, -46.655981)
        val speedKmh = inputData.getDouble(KEY_SPEED_KMH, 0.0)
        val mapsUrl = inputData.getString(KEY_MAPS_URL) ?: "https://maps.google.com/?q=$latitude,$longitude"
        val message = inputData.getString(KEY_MESSAGE) ?: "Alerta SOS Silencioso disparado"
        // If no timestamp was supplied, each attempt uses its own start time, so a retried run
        // reports a later time than the first attempt did.
        val timestamp = inputData.getLong(KEY_TIMESTAMP, System.currentTimeMillis())
        // This value is only logged and sent in the payload as contactsNotified. The count
        // recorded in step 4 is the number of SMS actually dispatched.
        val contactsCount = inputData.getInt(KEY_CONTACTS_COUNT, 0)
        val deliveryInfo = inputData.getString(KEY_DELIVERY_INFO) ?: "Nenhuma corrida em andamento"

        Log.i("EmergencySilentWorker", "🚨 Iniciando execução do Alerta Silencioso de SOS via WorkManager. ID: $id")
        Log.i("EmergencySilentWorker", "📍 Coordenadas: Lat=$latitude, Lng=$longitude, Vel=$speedKmh km/h, Contatos=$contactsCount")

        // 1. Disparar vibração tátil secreta silenciosa para confirmação do serviço
        try {
            HapticFeedbackHelper.vibrateSilentSosConfirmation(applicationContext)
        } catch (e: Exception) {
            Log.e("EmergencySilentWorker", "Erro ao acionar vibração tátil silenciosa", e)
        }

        // This becomes true only when the server answers with a 2xx status. It stays false on any
        // exception or any other status.
        var isNetworkDelivered = false

        // 2. Sincronizar e transmitir o evento via API VPS central do servidor
        try {
            // The two free-text values go through JSONObject.quote, which adds the surrounding
            // quotes and escapes their contents. The numbers and the worker id are inserted as
            // their plain string form.
            val payloadJson = """
                {
                    "event": "SOS_SILENT_ALERT",
                    "workerId": "$id",
                    "timestamp": $timestamp,
                    "latitude": $latitude,
                    "longitude": $longitude,
                    "speedKmh": $speedKmh,
                    "mapsUrl": ${JSONObject.quote(mapsUrl)},
                    "contactsNotified": $contactsCount,
                    "deliveryContext": ${JSONObject.quote(deliveryInfo)},
                    "batteryOptimized": true
                }
            """.trimIndent()

            val prefs = applicationContext.getSharedPreferences("radar_backend_sync_prefs", Context.MODE_PRIVATE)
            val baseServerUrl = prefs.getString("pref_server_url", "https://sos-backend.example")?.trimEnd('/') ?: "https://sos-backend.example"
            val targetVpsUrl = "$baseServerUrl/api/emergency/sos"

            val url = URL(targetVpsUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // The 7-second connect and read limits bound how long this step can block before
            // execution falls through to the SMS step.
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "RadarDeliveryCoordinator-EmergencyEngine/1.0")

            try {
                // The use block closes the writer and its stream before responseCode is read. An
                // exception thrown here skips the status check and reaches the outer catch.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payloadJson)
                    writer.flush()
                }

                val responseCode = connection.responseCode
                if (responseCode in 200..299) {
                    isNetworkDelivered = true
                    Log.i("EmergencySilentWorker", "Beacon de emergência entregue ao servidor VPS com código $responseCode")
                } else {
                    Log.w("EmergencySilentWorker", "Servidor VPS retornou status $responseCode ao beacon de emergência")
                }
            } finally {
                // disconnect runs even when the write or the status read throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w("EmergencySilentWorker", "Falha de rede ao contatar VPS central (normal se offline ou em área de sombra): ${e.message}")
        }

        // 3. Enviar SMS de texto diretamente para os contatos configurados (em background, se houver permissão)
        var smsDispatchedCount = 0
        // Without the permission the whole SMS step is skipped and smsDispatchedCount stays 0.
        val hasSmsPerm = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        if (hasSmsPerm) {
            try {
                // This reads the current value of the manager's contact list once. Changes made
                // during this attempt are not seen.
                val contacts = EmergencySosManager.getInstance(applicationContext).emergencyContacts.value
                // API 31 and newer get SmsManager from the system service. Older versions use the
                // deprecated default instance.
                val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    applicationContext.getSystemService(SmsManager::class.java)!!
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }
                for (contact in contacts) {
                    // Only digits and plus signs are kept, so '+1 (555) 010-2000' becomes
                    // '+15550102000'. A number with no digits becomes blank and that contact is
                    // skipped.
                    val phoneDigits = contact.phone.replace(Regex("[^0-9+]"), "")
                    if (contact.isSmsEnabled && phoneDigits.isNotBlank()) {
                        try {
                            // divideMessage splits a long text into SMS-sized parts. No sent or
                            // delivery intents are passed, so counting a contact only means the
                            // send call did not throw.
                            val parts = smsManager.divideMessage(message)
                            smsManager.sendMultipartTextMessage(phoneDigits, null, parts, null, null)
                            // The count is one per contact, not one per message part.
                            smsDispatchedCount++
                            Log.i("EmergencySilentWorker", "SMS de emergência enviado silenciosamente para ${contact.name} (${phoneDigits})")
                        } catch (e: Exception) {
                            Log.w("EmergencySilentWorker", "Falha ao enviar SMS silencioso para ${contact.name}: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                // This catches failures outside a single send, such as reading contacts or getting
                // SmsManager. Those failures abandon any remaining contacts, but sends already
                // counted are kept.
                Log.w("EmergencySilentWorker", "Falha ao enviar SMS silencioso direto aos contatos: ${e.message}")
            }
        }

        // 4. Persistir status de execução
        val sdf = SimpleDateFormat("HH:mm:ss dd/MM", Locale.getDefault())
        val timeString = sdf.format(Date(timestamp))

        // This runs on every attempt, including attempts that end in a retry. Here
        // networkDelivered is true if either the server or at least one SMS succeeded.
        EmergencySosManager.recordWorkerExecutionSuccess(
            context = applicationContext,
            workId = id.toString(),
            timestamp = timestamp,
            lat = latitude,
            lng = longitude,
            speedKmh = speedKmh,
            mapsUrl = mapsUrl,
            contactsCount = smsDispatchedCount,
            networkDelivered = isNetworkDelivered || smsDispatchedCount > 0
        )

        // 5. Enviar um broadcast interno opcional para sinalização em tempo real
        try {
            // setPackage limits delivery to receivers in this app's own package. The
            // network_status extra carries only the HTTP result, unlike the combined flag recorded
            // above.
            val intent = Intent(ACTION_SOS_DISPATCHED).setPackage(applicationContext.packageName).apply {
                putExtra("worker_id", id.toString())
                putExtra("latitude", latitude)
                putExtra("longitude", longitude)
                putExtra("maps_url", mapsUrl)
                putExtra("timestamp", timestamp)
                putExtra("network_status", isNetworkDelivered)
                putExtra("sms_dispatched", smsDispatchedCount)
            }
            applicationContext.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e("EmergencySilentWorker", "Erro ao enviar broadcast interno de SOS", e)
        }

        // 6. Retornar o resultado da execução para o scheduler do WorkManager
        val output = workDataOf(
            "dispatched_at" to timestamp,
            "latitude" to latitude,
            "longitude" to longitude,
            "maps_url" to mapsUrl,
            "network_success" to isNetworkDelivered,
            "sms_dispatched" to smsDispatchedCount,
            "status" to if (!isNetworkDelivered && smsDispatchedCount <= 0) "AGUARDANDO_RECONEXAO" else "ALERTA_SILENCIOSO_EXECUTADO"
        )

        // Se offline e sem SMS, sinalizamos retentativa automática ao WorkManager (até 3 tentativas)
        if (!isNetworkDelivered && smsDispatchedCount == 0 && runAttemptCount < 3) {
            Log.w("EmergencySilentWorker", "Tentativa $runAttemptCount sem entrega imediata. Enfileirando retry automático via WorkManager...")
            // runAttemptCount starts at 0. Attempts 0, 1 and 2 with no delivery return retry, and
            // the output is discarded. A fourth run with count 3 returns success with status
            // AGUARDANDO_RECONEXAO.
            Result.retry()
        } else {
            Result.success(output)
        }
    }

    /**
     * Holds the input-data keys shared with the code that schedules this worker, plus the action
     * that broadcast receivers filter on.
     */
    companion object {
        const val ACTION_SOS_DISPATCHED = "com.example.radar.ACTION_SOS_DISPATCHED"
        const val KEY_CONTACTS_COUNT = "extra_contacts_count"
        const val KEY_DELIVERY_INFO = "extra_delivery_info"
        const val KEY_LATITUDE = "extra_latitude"
        const val KEY_LONGITUDE = "extra_longitude"
        const val KEY_MAPS_URL = "extra_maps_url"
        const val KEY_MESSAGE = "extra_message"
        const val KEY_SPEED_KMH = "extra_speed_kmh"
        const val KEY_TIMESTAMP = "extra_timestamp"
        const val TAG = "EmergencySilentWorker"
        const val UNIQUE_WORK_NAME = "work_radar_emergency_sos_silent"
        const val VPS_EMERGENCY_ENDPOINT = "https://sos-backend.example/api/emergency/sos"
    }
}
