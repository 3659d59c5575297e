/*
 * Activates a cleaned license key with the server while driving the loading and error states, and
 * closes only when activation succeeds.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun activateKeyAndNotify(
    context: Context,
    cleanKey: String,
    isActivatingKey: MutableState<Boolean>,
    activationKeyError: MutableState<String?>,
    onDismiss: () -> Unit
) {
    isActivatingKey.value = true
    // Clears the earlier error so that a retry starts with no message.
    activationKeyError.value = null
    val res = SubscriptionManager.activateKeyWithServer(context, cleanKey)
    isActivatingKey.value = false
    if (res.isSuccess) {
        res.getOrThrow()
        HapticFeedbackHelper.vibrateSuccess(context)
        Toast.makeText(context, "🎉 Licença PRO ativada com sucesso!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        // A failure shows no toast and does not dismiss; only the error state changes.
        activationKeyError.value = res.exceptionOrNull()?.message ?: "Chave inválida ou expirada."
    }
}
