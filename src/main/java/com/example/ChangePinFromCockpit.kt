/*
 * Links a Compose PIN-change form to AdminSecurityManager. It reads both inputs, waits for the
 * server call, then clears the busy flag and sets a status message. Both inputs are emptied only
 * on success.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun changePinFromCockpit(
    context: Context,
    currentPinInput: MutableState<String>,
    newPinInput: MutableState<String>,
    isUpdatingPin: MutableState<Boolean>,
    pinMessage: MutableState<String>
) {
    val success = AdminSecurityManager.changePinOnServer(context, currentPinInput.value, newPinInput.value)
    isUpdatingPin.value = false
    if (success) {
        pinMessage.value = "Credencial atualizada com sucesso no servidor!"
        currentPinInput.value = ""
        newPinInput.value = ""
    } else {
        pinMessage.value = "Credencial atual inválida, sessão expirada ou servidor offline."
    }
}
