/*
 * Routes taps on the persistent notification's action buttons to the matching radar or SOS call.
 * onReceive reads the intent's action string and compares it with the three companion constants,
 * so a sending intent must carry exactly one of these strings. Toggling and stopping are handed to
 * RadarKeepAliveForegroundService. The SOS action first shows a toast and vibrates, then calls
 * EmergencySosManager.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

/**
 * Receptor de Ações de Notificação Imediata (On-Demand)
 * Escuta os cliques dos botões da notificação persistente:
 * 1. ACTION_TOGGLE_RADAR: Alterna o estado do radar.
 * 2. ACTION_TRIGGER_SOS: Dispara o SOS silencioso imediatamente de dentro da notificação.
 * 3. ACTION_STOP_KEEPALIVE: Encerra o serviço persistente em primeiro plano.
 */
class RadarNotificationActionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "RadarActionReceiver"

        const val ACTION_TOGGLE_RADAR = "com.example.radar.ACTION_TOGGLE_RADAR"
        const val ACTION_TRIGGER_SOS = "com.example.radar.ACTION_TRIGGER_SOS"
        const val ACTION_STOP_KEEPALIVE = "com.example.radar.ACTION_STOP_KEEPALIVE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // A null intent or null action ends the call quietly, and any unlisted action matches no
        // branch and does nothing.
        val action = intent.action ?: return

        // Every action is logged before matching, including ones the when ignores.
        Log.i(TAG, "Notificação de Ação Recebida: $action")

        when (action) {
            ACTION_TOGGLE_RADAR -> {
                RadarKeepAliveForegroundService.toggleRadarState(context)
            }

            ACTION_TRIGGER_SOS -> {
                // Confirma com vibração e dispara o SOS imediatamente
                Toast.makeText(context, "🚨 SOS SILENCIOSO ATIVADO!", Toast.LENGTH_LONG).show()
                HapticFeedbackHelper.vibrateSilentSosConfirmation(context)
                EmergencySosManager.triggerSosImmediately(
                    context,
                    "Disparado via Botão de Ação Rápida na Notificação"
                )
            }

            // The toast is shown after the stop request, using the receiver's own context.
            ACTION_STOP_KEEPALIVE -> {
                RadarKeepAliveForegroundService.stop(context)
                Toast.makeText(context, "Serviço persistente encerrado.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
