/*
 * The server calls of the sync, diagnostics and latency screens. They go to the address of the
 * app's server setting (RadarBackendSyncManager.syncState.serverUrl) unless a caller names one,
 * through the same service NetworkModule builds, so they share its auth, retry and latency
 * interceptors. A blank address leaves NetworkModule's current one in place.
 */
package com.example.network

import com.example.RadarBackendSyncManager

object RetrofitClient {
    fun getApiService(baseUrl: String? = null): HostingerVpsApiService =
        NetworkModule.provideHostingerVpsApiService(
            (baseUrl ?: RadarBackendSyncManager.syncState.value.serverUrl).ifBlank { null }
        )
}
