/*
 * Builds one shared HTTP client and one Retrofit instance, plus two service interfaces created
 * from that Retrofit, all tied to a single base URL that can change at runtime. Every request
 * passes through the auth, retry, latency and logging interceptors, in that order. provideRetrofit
 * controls rebuilding: when the normalized URL changes, it replaces the Retrofit and clears both
 * cached services, and the provide methods then recreate them on demand. All cache reads and
 * writes run under the object's monitor, so any thread can switch URLs.
 */
package com.example.network

import android.util.Log
import com.example.AdminSecurityManager
import com.example.SubscriptionManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    const val DEFAULT_BASE_URL = "https://api.backend.example/"
    private const val TAG = "NetworkModule"

    // Instâncias em cache, marcadas como Volatile para visibilidade entre threads
    @Volatile
    private var retrofitInstance: Retrofit? = null
    
    @Volatile
    private var apiServiceInstance: ApiService? = null

    @Volatile
    private var vpsApiServiceInstance: HostingerVpsApiService? = null

    /**
     * Assigned only inside provideRetrofit, so once a Retrofit exists this always equals the URL
     * it was built with; the public getter lets callers compare URLs without causing a rebuild.
     */
    var currentBaseUrl: String = DEFAULT_BASE_URL
        private set

    // 🕵️ 2. Logging Interceptor custom — nível BASIC
    private val loggingInterceptor by lazy {
        HttpLoggingInterceptor { message ->
            // Encaminha os logs HTTP para o Logcat com tag isolada 'OkHttp_Jarvis'
            Log.d("OkHttp_Jarvis", message)
        }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
            // 🔐 Redact admin authorization headers from logcat to prevent sensitive token exposure
            redactHeader("Authorization")
            redactHeader("X-Admin-Token")
            redactHeader("X-Admin-Key")
        }
    }

    // 🔐 Admin bearer — attaches the admin token (if available) as Authorization: Bearer
    // on every request going to the admin/meta-ads endpoints. Falls back to SubscriptionManager
    // authToken for normal user endpoints. An Authorization header already present is kept.
    private val adminAuthInterceptor by lazy {
        Interceptor { chain ->
            val req = chain.request()
            val path = req.url.encodedPath
            // Admin paths use only the admin token. If that token is null or blank, the request
            // goes out without Authorization instead of using the user token. For example,
            // /api/admin/users gets the admin token and /api/profile gets the user token.
            val needsAdminAuth = path.startsWith("/api/admin/")
                || path.startsWith("/api/meta-ads/")
                || path.startsWith("/api/meta-organic/")
                || path.startsWith("/api/marketing/")
                || path.startsWith("/api/singularidade/")
                || path.startsWith("/api/v1/financial/split/audit")
            val adminTok = AdminSecurityManager.currentToken()
            val userTok = SubscriptionManager.getAuthToken()
            val chosenTok = if (needsAdminAuth) adminTok else userTok
            // An Authorization header the caller already set always wins, so per-call credentials
            // are never overwritten.
            val finalReq = if (!chosenTok.isNullOrBlank() && req.header("Authorization").isNullOrBlank()) {
                req.newBuilder()
                    .header("Authorization", "Bearer $chosenTok")
                    .build()
            } else req
            chain.proceed(finalReq)
        }
    }

    // 📊 3. Latency Interceptor (limite de 500 ms)
    private val latencyInterceptor by lazy {
        LatencyInterceptor(LatencyInterceptor.DEFAULT_THRESHOLD_MS)
    }

    // 🔄 4. Retry Connection Interceptor (até 3 tentativas) de resiliência
    private val retryInterceptor by lazy {
        RetryConnectionInterceptor(3)
    }

    // 🔥 OkHttp: Timeouts curtos (6s)
    val okHttpClient: OkHttpClient by lazy {
        provideOkHttpClient()
    }

    private fun provideOkHttpClient(): OkHttpClient {
        // Interceptors run in the order they are added, so the retry, latency and logging
        // interceptors all see the request after the bearer header has been attached.
        return OkHttpClient.Builder()
            .addInterceptor(adminAuthInterceptor)
            .addInterceptor(retryInterceptor)
            .addInterceptor(latencyInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    @Synchronized
    fun provideRetrofit(baseUrl: String? = null): Retrofit {
        // Sanitização de URL para evitar crashes se a URL não terminar com "/" (Retrofit exige "/" no final)
        var targetUrl = (baseUrl ?: currentBaseUrl).trim()
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            targetUrl = "http://$targetUrl"
        }
        if (!targetUrl.endsWith("/")) {
            targetUrl += "/"
        }

        // Só recria o Retrofit se mudar de Base URL ou estiver nulo
        if (retrofitInstance == null || targetUrl != currentBaseUrl) {
            currentBaseUrl = targetUrl
            Log.i(TAG, "Configurando Retrofit com Base URL: $currentBaseUrl")
            
            retrofitInstance = Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            // Após o Retrofit ser recriado, anulamos o ApiService cacheado para obrigar a regeração com a nova URL
            apiServiceInstance = null
            vpsApiServiceInstance = null
        }
        // The assertion holds because the branch above assigns the instance whenever it is null.
        return retrofitInstance!!
    }

    fun provideApiService(baseUrl: String? = null): ApiService {
        // This uses the same monitor as the @Synchronized methods and is reentrant, so calling
        // provideRetrofit here cannot interleave with another thread's URL switch.
        synchronized(this) {
            // The raw argument is compared here, so an unnormalized spelling of the current URL
            // still reaches provideRetrofit, which then finds no change and leaves the cache
            // intact.
            if (baseUrl != null && baseUrl != currentBaseUrl) {
                provideRetrofit(baseUrl)
            }
            if (apiServiceInstance == null) {
                apiServiceInstance = provideRetrofit().create(ApiService::class.java)
            }
            return apiServiceInstance!!
        }
    }

    fun provideHostingerVpsApiService(baseUrl: String? = null): HostingerVpsApiService {
        synchronized(this) {
            if (baseUrl != null && baseUrl != currentBaseUrl) {
                provideRetrofit(baseUrl)
            }
            if (vpsApiServiceInstance == null) {
                // A rebuild in provideRetrofit nulls this field, so after a URL change the service
                // is recreated from the new Retrofit.
                vpsApiServiceInstance = provideRetrofit().create(HostingerVpsApiService::class.java)
            }
            return vpsApiServiceInstance!!
        }
    }

    @Synchronized
    fun updateBaseUrl(newUrl: String) {
        // This is the same normalization provideRetrofit applies, so the comparison below is
        // between equal forms, and an unchanged URL leaves every cache untouched.
        var cleanUrl = newUrl.trim()
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            cleanUrl = "http://$cleanUrl"
        }
        if (!cleanUrl.endsWith("/")) {
            cleanUrl += "/"
        }

        if (cleanUrl != currentBaseUrl) {
            // Forçar re-instanciação recriando o Retrofit e apiService limpos
            provideRetrofit(cleanUrl)
        }
    }
}
