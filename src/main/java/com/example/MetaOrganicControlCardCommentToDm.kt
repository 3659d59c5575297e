/*
 * Sends a simulated Instagram comment carrying a keyword to the Meta organic API. On success, it
 * writes the returned public reply and DM text into the preview state as two lines, then calls
 * refreshAll. An HTTP failure or any thrown exception shows a short Toast instead, and the preview
 * is left unchanged.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule
import com.example.network.MetaOrganicSimulateRequest

suspend fun simulateCommentToDm(
    refreshAll: () -> Unit,
    context: Context,
    testKeywordInput: MutableState<String>,
    simulationPreview: MutableState<String>
) {
    try {
        val api = NetworkModule.provideHostingerVpsApiService()
        // Blank or whitespace-only input falls back to "MOTO". For example, "  " sends "MOTO",
        // while " x " sends "x".
        val keyword = testKeywordInput.value.trim().ifBlank { "MOTO" }
        val response = api.simulateMetaOrganicComment(
            MetaOrganicSimulateRequest(keyword, "INSTAGRAM")
        )
        // The body is checked for null here, so the non-null assertion on the next line cannot
        // throw.
        if (response.isSuccessful && response.body() != null) {
            val data = response.body()!!
            simulationPreview.value = "Comentário: ${data.publicReply}\nDirect DM: ${data.dmMessage}"
            refreshAll()
        } else {
            Toast.makeText(context, "Falha ao simular Comment-to-DM (HTTP ${response.code()}).", Toast.LENGTH_SHORT).show()
        }
    } catch (ex: Exception) {
        Toast.makeText(context, "Erro: ${ex.message}", Toast.LENGTH_SHORT).show()
    }
}
