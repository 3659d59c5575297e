/*
 * Asks the API service to discover the account, shows the server's message or error in a toast,
 * refreshes only on reported success and always clears the loading flag.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.network.NetworkModule

internal suspend fun discoverMetaIgAccount(
    context: Context,
    refreshAll: () -> Unit,
    setIsLoading: (Boolean) -> Unit
) {
    try {
        val api = NetworkModule.provideHostingerVpsApiService()
        val res = api.discoverMetaIgAccount()
        // A missing body or a false success both fall to the else branch, which shows fallback
        // text when the body gives no error.
        if (res.isSuccessful && res.body()?.success == true) {
            Toast.makeText(
                context,
                res.body()?.message ?: "IG Business conectado!",
                Toast.LENGTH_LONG
            ).show()
            refreshAll()
        } else {
            Toast.makeText(
                context,
                res.body()?.error ?: "Configure META_ACCESS_TOKEN e META_PAGE_ID na VPS.",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Erro ao consultar Página Meta: ${e.message}",
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        setIsLoading(false)
    }
}
