/*
 * Builds a generation request from the chosen channel and a trimmed media URL, sends it through
 * the API service and reports the result with toasts. On success the returned post goes to
 * onPostGenerated before refreshAll runs. The loading flag is cleared on every path.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.network.NetworkModule
import com.example.network.MetaOrganicGenerateRequest
import com.example.network.MetaOrganicPostModel

internal suspend fun generateMetaOrganicPost(
    context: Context,
    refreshAll: () -> Unit,
    selectedChannel: String,
    mediaUrlInput: String,
    onPostGenerated: (MetaOrganicPostModel) -> Unit,
    setIsLoading: (Boolean) -> Unit
) {
    try {
        val api = NetworkModule.provideHostingerVpsApiService()
        val trimmed = mediaUrlInput.trim()
        // Only a trailing .mp4 in any letter case marks video, so "clip.MP4 " becomes video after
        // trimming. Every other URL, including an empty one, is sent as image.
        val mediaType = if (trimmed.lowercase().endsWith(".mp4")) "video" else "image"
        val request = MetaOrganicGenerateRequest(
            "MESCLAGEM_E_LUCRO",
            selectedChannel,
            trimmed,
            false,
            mediaType,
            "",
            false
        )
        val res = api.generateMetaOrganicPost(request)
        if (res.isSuccessful && res.body()?.post != null) {
            // The null check above guarantees these assertions hold, and refreshAll runs only on
            // this success path.
            onPostGenerated(res.body()!!.post!!)
            Toast.makeText(
                context,
                "Post + roteiro gerados via ${res.body()!!.aiProvider}!",
                Toast.LENGTH_SHORT
            ).show()
            refreshAll()
        } else {
            // A 401 or 403 gets a longer authentication hint, and any other failing code is quoted
            // in the message.
            if (res.code() == 401 || res.code() == 403) {
                Toast.makeText(
                    context,
                    "Autentique como Admin na VPS para gerar posts.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    context,
                    "Falha ao gerar post orgânico (HTTP ${res.code()}).",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Erro de rede: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        setIsLoading(false)
    }
}
