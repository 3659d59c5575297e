/*
 * Sends a request to activate or pause the campaign and mirrors the requested state locally. The
 * local flag ends up equal to activate after success, an HTTP failure and an exception alike. Only
 * success vibrates and shows the confirmation toast. isLoading is cleared in every case.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule
import com.example.network.MetaToggleApiRequest

internal suspend fun toggleCampaign(
    activate: Boolean,
    context: Context,
    isActive: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    try {
        val apiService = NetworkModule.provideHostingerVpsApiService()
        val request = MetaToggleApiRequest(activate)
        val response = apiService.toggleMetaCampaign(request)
        if (response.isSuccessful) {
            isActive.value = activate
            HapticFeedbackHelper.vibrateSuccess(context)
            val msg = if (activate) "Campanha no Meta Ads ativada na VPS!" else "Campanha no Meta Ads pausada na VPS!"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        } else {
            // An unsuccessful response changes the local state without any vibration or toast.
            isActive.value = activate // fallback
        }
    } catch (e: Exception) {
        // An exception, such as a network error, shows a toast saying the status was updated only
        // locally.
        isActive.value = activate // Fall back to updating the local state only
        Toast.makeText(context, "Status da campanha atualizado localmente", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}
