/*
 * Wraps the manager's SMS SOS call for one contact as a no-argument function.
 */
package com.example

import android.content.Context

internal class SendSosSmsAction(
    private val context: Context,
    private val contact: EmergencyContact
) : () -> Unit {
    override fun invoke() {
        EmergencySosManager.sendSosViaSms(context, contact)
    }
}
