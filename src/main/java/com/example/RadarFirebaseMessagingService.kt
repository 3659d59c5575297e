/*
 * Receives the radar's push messages: blitz alerts, new offers and merged-run alerts, each shown
 * in its own notification channel. initializeFcm creates those channels and subscribes the device
 * to their topics. Each new token of the device is registered with the app's server.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RadarFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Push messages arrive here whether they were sent to a topic or addressed to this device,
        // and both kinds are turned into a notification the same way.
        val topic = message.from?.substringAfterLast('/')
        // Searches TOPICS in list order, so when the topic and data["type"] both match but name
        // different channels, the earlier entry wins: topic "combo_alerts" with type
        // "blitz_alerts" goes to "blitz_alerts"; anything unmatched falls back to "offers".
        val channelId = TOPICS.firstOrNull { it == topic || it == message.data["type"] } ?: "offers"
        val title = message.notification?.title ?: message.data["title"] ?: "Radar"
        // A message with no body in either place is dropped without a notification.
        val body = message.notification?.body ?: message.data["body"] ?: return
        // The messageId's hash is the notification id, so a repeat of the same id replaces the
        // earlier notification instead of adding one.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()
        (getSystemService(NotificationManager::class.java) as NotificationManager).notify(message.messageId.hashCode(), notification)
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "Novo token FCM recebido.")
        // Registration runs on the IO dispatcher and nothing here waits for its result.
        CoroutineScope(Dispatchers.IO).launch { registerDeviceFcmToken(token, applicationContext) }
    }

    companion object {
        private const val TAG = "RadarFcm"
        /**
         * These names are both the subscribed topics and the channel ids, so each must match a
         * channel created in initializeFcm.
         */
        private val TOPICS = listOf("blitz_alerts", "offers", "combo_alerts")

        /**
         * On Android 8 and later a notification posted to a channel that does not exist is not
         * shown, so this must run before messages are handled.
         */
        fun initializeFcm(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("blitz_alerts", "Alertas de blitz", NotificationManager.IMPORTANCE_HIGH)
            )
            manager.createNotificationChannel(
                NotificationChannel("offers", "Novas ofertas", NotificationManager.IMPORTANCE_HIGH)
            )
            manager.createNotificationChannel(
                NotificationChannel("combo_alerts", "Rotas mescladas", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // Subscribing is asynchronous; a failure is only logged and is not retried here.
            TOPICS.forEach { topic ->
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
                    if (task.isSuccessful) Log.i(TAG, "Inscrito no tópico $topic")
                    else Log.w(TAG, "Falha ao inscrever no tópico $topic: ${task.exception?.message}")
                }
            }
        }
    }
}
