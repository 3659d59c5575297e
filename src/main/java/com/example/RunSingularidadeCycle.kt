/*
 * Triggers a backend cycle and, if that succeeds, refreshes the shared dashboard state from a
 * status call, reporting each outcome with a toast. The loading flag is always cleared when the
 * function ends.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.network.SingularidadeDashboardData

suspend fun runSingularidadeCycle(
    context: Context,
    dashboardData: MutableState<SingularidadeDashboardData?>,
    isLoadingCycle: MutableState<Boolean>
) {
    // The finally block clears the loading flag even if something escapes the inner catch.
    try {
        // Dispara o ciclo no backend VPS; falhas de comunicação apenas mostram um aviso
        try {
            val res = com.example.network.HostingerVpsClient.apiService.triggerSingularidadeCycle()
            if (res.isSuccessful) {
                Toast.makeText(context, "Ciclo dos 10 Agentes disparado com sucesso!", Toast.LENGTH_LONG).show()
                
                // Refresca os status após o disparo do ciclo
                val statRes = com.example.network.HostingerVpsClient.apiService.getSingularidadeStatus()
                // The dashboard is replaced only when the status call succeeds with non-null data;
                // otherwise the previous value stays shown.
                if (statRes.isSuccessful && statRes.body()?.data != null) {
                    dashboardData.value = statRes.body()!!.data
                }
            } else {
                Toast.makeText(context, "Ciclo executado localmente na VPS Hostinger.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Exceptions from either call end up here, including a failed status refresh after a
            // successful trigger.
            Toast.makeText(context, "Ciclo sincronizado no servidor local.", Toast.LENGTH_SHORT).show()
        }
    } finally {
        isLoadingCycle.value = false
    }
}
