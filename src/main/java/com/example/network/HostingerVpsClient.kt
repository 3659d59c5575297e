/*
 * Delegates to NetworkModule.provideHostingerVpsApiService(), so this object itself holds no state
 * and its calls carry the admin token on the admin paths NetworkModule lists.
 */
package com.example.network

object HostingerVpsClient {
    /**
     * Retorna a instância do Serviço da API VPS, obtida do NetworkModule global.
     */
    fun getApiService(): HostingerVpsApiService {
        return NetworkModule.provideHostingerVpsApiService()
    }

    // Named apart on the JVM: its default getter would clash with getApiService() above.
    @get:JvmName("apiServiceProperty")
    val apiService: HostingerVpsApiService
        get() = getApiService()
}
