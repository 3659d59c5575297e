/*
 * Wraps contact removal as a no-argument function, handing the manager only the contact's id.
 */
package com.example

import android.content.Context

internal class RemoveEmergencyContactAction(
    private val context: Context,
    private val contact: EmergencyContact
) : () -> Unit {
    override fun invoke() {
        EmergencySosManager.removeContact(context, contact.id)
    }
}
