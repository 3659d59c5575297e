/*
 * Publishes a generated post by its id and shows the reported status or error in a toast. The
 * loading flag is cleared in finally.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.network.NetworkModule
import com.example.network.MetaOrganicPostModel
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun publishMetaOrganicPost(
    post: MetaOrganicPostModel,
    context: Context,
    refreshAll: () -> Unit,
    setIsLoading: (Boolean) -> Unit
) {
    try {
        val api = NetworkModule.provideHostingerVpsApiService()
        val res = api.publishMetaOrganicPost(post.id)
        if (res.isSuccessful && res.body()?.success == true) {
            Toast.makeText(
                context,
                "Publicado no Meta (${res.body()?.status})!",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // When the body carries no error, the HTTP code is shown instead.
            val errMsg = res.body()?.error ?: "HTTP ${res.code()}"
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        }
        // Refresh runs after both success and a server-side failure, but not after an exception.
        refreshAll()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Erro ao publicar: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        setIsLoading(false)
    }
}
