/*
 * Wraps the manager's WhatsApp SOS call for one fixed contact as a no-argument function.
 */
package com.example

import android.content.Context

internal class SendSosWhatsAppAction(
    private val context: Context,
    private val contact: EmergencyContact
) : () -> Unit {
    override fun invoke() {
        EmergencySosManager.sendSosViaWhatsApp(context, contact)
    }
}
