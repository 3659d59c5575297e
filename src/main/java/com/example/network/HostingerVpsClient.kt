/*
 * Delegates to ApiClient.getApiService(), so this object itself holds no state.
 */
package com.example.network

object HostingerVpsClient {
    /**
     * Retorna a instância do Serviço da API VPS, obtida do ApiClient global.
     */
    fun getApiService(): HostingerVpsApiService {
        return ApiClient.getApiService()
    }
}
