/*
 * Builds and caches one Retrofit instance and its HostingerVpsApiService proxy for a base URL kept
 * only in memory. All of them share a lazily built OkHttpClient. vpsApi and getApiService go
 * through getRetrofit, which rebuilds when the sanitized URL differs and drops the cached service
 * so the next access recreates it. Public entry points lock on the object.
 */
package com.example.network

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val TAG = "ApiClient"
    
    // URL principal de produção
    const val BASE_URL = "https://radar.example/"
    
    /**
     * Base URL atual armazenada em memória. Pode ser alterada dinamicamente.
     */
    var currentBaseUrl: String = BASE_URL
        /**
         * Assigned only in getRetrofit, together with cachedRetrofit, so once a client exists this
         * is the URL it was built with.
         */
        private set

    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor { message ->
            Log.d("OkHttp_Jarvis", message)
        }.apply {
            // BASIC logs request and response lines without headers, so the redactions below only
            // take effect if the level is raised.
            level = HttpLoggingInterceptor.Level.BASIC
            // Mascarar segredos/admin tokens nos logs por segurança
            redactHeader("Authorization")
            redactHeader("X-Admin-Token")
            redactHeader("X-Admin-Key")
        }
    }

    /**
     * Provê o Cliente HTTP do OkHttp com timeouts de 6 segundos.
     */
    private fun provideOkHttpClient(): OkHttpClient {
        // Each timeout applies separately, so a single call can exceed 6 seconds overall.
        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Shared by every rebuilt Retrofit, so a base URL change keeps the same connection pool and
     * interceptor.
     */
    val okHttpClient: OkHttpClient by lazy {
        provideOkHttpClient()
    }

    @Volatile
    private var cachedRetrofit: Retrofit? = null
    @Volatile
    private var cachedApiService: HostingerVpsApiService? = null

    /**
     * Configura o Retrofit para operações de rede, sanitizando a URL base e mantendo um cache sincronizado.
     */
    @Synchronized
    fun getRetrofit(baseUrl: String? = null): Retrofit {
        val finalUrl = sanitizeBaseUrl(baseUrl ?: currentBaseUrl)
        // Comparing with currentBaseUrl works because it always matches the URL cachedRetrofit was
        // built with, and a null argument reuses it.
        if (cachedRetrofit != null && finalUrl == currentBaseUrl) {
            return cachedRetrofit!!
        }
        
        currentBaseUrl = finalUrl
        Log.i(TAG, "Configurando Retrofit no ApiClient para: $currentBaseUrl")
        
        val retrofit = Retrofit.Builder()
            .baseUrl(currentBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        
        cachedRetrofit = retrofit
        cachedApiService = null // Forçar reconstrução da interface da API no próximo acesso
        return retrofit
    }

    /**
     * Provê a interface HostingerVpsApiService adaptada para a URL no cache.
     */
    @Synchronized
    fun getApiService(baseUrl: String? = null): HostingerVpsApiService {
        val finalUrl = sanitizeBaseUrl(baseUrl ?: currentBaseUrl)
        if (cachedApiService != null && finalUrl == currentBaseUrl) {
            return cachedApiService!!
        }
        // Reenters the same lock. getRetrofit clears cachedApiService when it rebuilds, so the new
        // service is stored only after this call returns.
        val retrofit = getRetrofit(finalUrl)
        val service = retrofit.create(HostingerVpsApiService::class.java)
        cachedApiService = service
        return service
    }

    /**
     * Atualiza a URL base da API de forma dinâmica em memória, sem persistência.
     */
    @Synchronized
    fun updateBaseUrl(newUrl: String) {
        val sanitized = sanitizeBaseUrl(newUrl)
        if (sanitized != currentBaseUrl) {
            getRetrofit(sanitized) // Atualiza a URL e o cache imediatamente
        }
    }

    /**
     * Limpa a formatação da URL base para garantir que comece com http:// ou https:// e termine com /.
     */
    private fun sanitizeBaseUrl(url: String): String {
        var cleanUrl = url.trim()
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            cleanUrl = "http://$cleanUrl"
        }
        if (!cleanUrl.endsWith("/")) {
            cleanUrl = "$cleanUrl/"
        }
        return cleanUrl
    }

    val vpsApi: HostingerVpsApiService
        get() = getApiService()
}
