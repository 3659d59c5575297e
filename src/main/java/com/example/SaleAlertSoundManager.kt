/*
 * Announces a sale: a cash-register "cha-ching" (two quick rising tones on the notification
 * stream) and a system notification with the customer and the amount in reais.
 * playSaleNotification does both for a subscription paid through the webhook.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Locale

object SaleAlertSoundManager {
    private const val TAG = "SaleAlertSoundManager"
    private const val CHANNEL_ID = "sales_alerts"

    /**
     * Always announces a fixed customer label with AsaasFinancialEngine.WEEKLY_SUBSCRIPTION_PRICE
     * as the amount, so it suits only the weekly subscription sale; the sound and the notification
     * do not depend on each other, because the sound catches its own errors.
     */
    fun playSaleNotification(context: Context) {
        playCashRegisterSound(context)
        showSaleNotification(context, "Assinante PRO", AsaasFinancialEngine.WEEKLY_SUBSCRIPTION_PRICE)
    }

    fun playCashRegisterSound(context: Context) {
        try {
            // The volume is 90 on ToneGenerator's 0–100 scale. The constructor throws a
            // RuntimeException when no tone generator can be had, and the catch below turns that
            // into a warning with no sound.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // The main-looper Handler times the second beep and the release, whichever thread
            // calls. The first beep runs 0–120 ms, the second 150–330 ms, and the generator is
            // released at 500 ms, after both have ended.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 180) }, 150)
            handler.postDelayed({ tone.release() }, 500)
        } catch (e: Exception) {
            Log.w(TAG, "Som de venda indisponível: ${e.message}")
        }
    }

    fun showSaleNotification(context: Context, customerName: String, amount: Double) {
        // With no NotificationManager nothing is shown.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose ID already exists is allowed and keeps the existing channel's
        // importance, so this call can run on every sale.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Vendas confirmadas", NotificationManager.IMPORTANCE_HIGH)
        )
        // The pt-BR locale writes a comma for decimals, so 29.9 becomes "R$ 29,90".
        val value = String.format(Locale("pt", "BR"), "R$ %.2f", amount)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("💰 Venda confirmada: $value")
            .setContentText("Pagamento de $customerName recebido.")
            .setAutoCancel(true)
            .build()
        // The current time truncated to an Int gives each sale its own notification ID, so a new
        // sale is added and does not replace the last one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
