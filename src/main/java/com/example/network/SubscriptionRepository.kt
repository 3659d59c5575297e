/*
 * Keeps an app-wide license state for one customer in step with a remote API, and falls back to
 * SubscriptionManager's local state when the network path fails. The state is a MutableStateFlow
 * seeded from a persisted customer ID. Three things write to it with copy(): refreshLicenseStatus,
 * the webhook simulation and a background collector of SubscriptionManager.subscriptionState.
 * User-facing messages go out on a separate SharedFlow, and network work runs on externalScope or
 * the IO dispatcher.
 */
package com.example.network

import android.content.Context
import android.os.Build
import android.util.Log

import com.example.SubscriptionManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default externalScope uses SupervisorJob, so a failed refresh or collector coroutine does
 * not cancel its siblings launched on the same scope.
 */
class SubscriptionRepository(
    private val context: Context,
    private val apiService: ApiService = NetworkModule.provideApiService(),
    private val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    companion object {
        private const val TAG = "SubscriptionRepository"

        /**
         * Volatile makes a write from one thread visible to the unsynchronized first read in
         * getInstance.
         */
        @Volatile
        private var INSTANCE: SubscriptionRepository? = null

        /**
         * Double-checked locking: the fast path skips the lock once INSTANCE is set, and the
         * second check inside synchronized stops two racing threads from each building an
         * instance. Only the application context is kept, so the singleton does not hold on to an
         * Activity.
         */
        fun getInstance(context: Context): SubscriptionRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SubscriptionRepository(context.applicationContext).also { INSTANCE = it }
            }
        }

        private const val PREFS_NAME = "jarvis_subscription_repo_prefs"
        /**
         * Holds the last customer ID accepted by updateCustomerId, so the ID survives process
         * restarts.
         */
        private const val KEY_CUSTOMER_ID = "persisted_customer_id"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Active License State in memory
    private val _licenseState = MutableStateFlow(
        LicenseStatusState(
            customerId = prefs.getString(KEY_CUSTOMER_ID, "cus_pilot_sp_01") ?: "cus_pilot_sp_01"
        )
    )
    /**
     * Read-only view for observers; only this class mutates the underlying flow.
     */
    val licenseState: StateFlow<LicenseStatusState> = _licenseState.asStateFlow()

    // Messages events
    private val _eventFlow = MutableSharedFlow<String>()
    /**
     * No replay or buffer is configured, so emit suspends until current collectors receive the
     * message, and a message emitted with no collector is dropped.
     */
    val eventFlow = _eventFlow.asSharedFlow()

    /**
     * SubscriptionManager is initialized before the collector starts reading its state.
     */
    init {
        SubscriptionManager.initialize(context)
        // Observe local SubscriptionManager state changes to sync state in repository
        externalScope.launch {
            SubscriptionManager.subscriptionState.collect { localSub ->
                val currentLicense = _licenseState.value
                // The collector writes only when local activity disagrees with the in-memory
                // license. It also skips the write while a refresh is in flight, so the server
                // result is not overwritten mid-request.
                if (localSub.isActive != currentLicense.isLicenseActive) {
                    if (!currentLicense.isLoading) {
                        _licenseState.value = currentLicense.copy(
                            subscriptionStatus = if (localSub.isActive) "ACTIVE" else "OVERDUE",
                            isLicenseActive = localSub.isActive
                        )
                    }
                }
            }
        }
    }

    fun updateCustomerId(newCustomerId: String) {
        val trimmedId = newCustomerId.trim()
        // A blank or whitespace-only ID is ignored, and nothing is persisted or refreshed for it.
        if (trimmedId.isNotEmpty()) {
            prefs.edit().putString(KEY_CUSTOMER_ID, trimmedId).apply()
            _licenseState.value = _licenseState.value.copy(customerId = trimmedId)
            refreshLicenseStatus()
        }
    }

    /**
     * Fire-and-forget: the outcome arrives only through licenseState and eventFlow.
     */
    fun refreshLicenseStatus() {
        externalScope.launch {
            // Clears any earlier error up front, so the UI does not show a stale message next to
            // the loading flag.
            _licenseState.value = _licenseState.value.copy(isLoading = true, fallbackErrorMessage = null)
            // This ID is captured after the loading update and is used below when the server omits
            // customerId.
            val customerId = _licenseState.value.customerId

            try {
                // Verify token with FastAPI server
                val token = SubscriptionManager.getAuthToken()?.trim()
                // A missing or blank token never reaches the network and goes straight to the
                // local fallback.
                if (token.isNullOrBlank()) {
                    handleSyncFailure("Assinatura sem token autenticado local.")
                    return@launch
                }

                val response = apiService.verifySubscriptionToken(
                    TokenVerifyRequest(token, Build.MODEL)
                )
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // The license counts as active only when the server reports it both active and
                    // valid.
                    val isActive = body.isActive && body.isValid
                    
                    _licenseState.value = _licenseState.value.copy(
                        subscriptionStatus = body.status,
                        isLicenseActive = isActive,
                        planType = body.planType ?: "PLANO_SEMANAL_PIX",
                        activationKey = body.activationKey ?: "",
                        expiresAt = body.expiresAt ?: "",
                        remainingDays = calculateRemainingDays(body.expiresAt),
                        isLoading = false,
                        fallbackErrorMessage = null,
                        lastSyncedAt = System.currentTimeMillis(),
                        isFallbackMode = false,
                        customerId = body.customerId ?: customerId
                    )
                    
                    // Let the SubscriptionManager re-verify with the server on the main thread
                    withContext(Dispatchers.Main) {
                        SubscriptionManager.verifySubscriptionWithServer(context)
                    }
                    
                    // Emitted after the main-thread re-verification returns, so collectors hear of
                    // success only once that call finishes.
                    _eventFlow.emit("Token validado com o servidor: ${body.status} (Ativo: $isActive)")
                    Log.i(TAG, "Status da licença recebido do servidor: $body")
                } else {
                    // A non-2xx response or an empty body is treated like a network failure and
                    // falls back to local state.
                    val errCode = response.code()
                    val errMsg = "Erro no servidor: código HTTP $errCode"
                    handleSyncFailure(errMsg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Falha na sincronização de licença com o servidor: ${e.message}", e)
                // Any thrown exception, timeouts included, ends in fallback mode; the message uses
                // "Timeout" when the exception has no localized message.
                handleSyncFailure("Servidor inacessível. Usando persistência local. (${e.localizedMessage ?: "Timeout"})")
            }
        }
    }

    /**
     * The default arguments are evaluated per call, so customerId reflects the current state and
     * the due date is seven days from the moment of the call.
     */
    suspend fun createWeeklySubscription(
        customerId: String = _licenseState.value.customerId,
        leaderWalletId: String = "wal_general_praca_sp_01",
        nextDueDate: String = getNextWeekDueDate()
    ): Result<CreateSubscriptionResponse> = withContext(Dispatchers.IO) {
        try {
            // The last three constructor arguments are passed by position after the named ones, so
            // they must keep their order in the request class.
            val req = CreateSubscriptionRequest(
                customerId = customerId,
                leaderWalletId = leaderWalletId,
                nextDueDate = nextDueDate,
                25.0,
                "WEEKLY",
                "PIX"
            )
            val response = apiService.createSubscription(req)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                _eventFlow.emit("Assinatura Semanal criada com sucesso! Split Líder: 40%")
                Result.success(body)
            } else {
                val errMsg = "Erro ao criar assinatura: HTTP ${response.code()}"
                _eventFlow.emit(errMsg)
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao criar assinatura no FastAPI: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun simulateWebhookPayment(eventType: String, customerId: String = _licenseState.value.customerId) = withContext(Dispatchers.IO) {
        try {
            // Any event type other than the payment-received one is treated as overdue.
            val paymentStatus = if (eventType == "PAYMENT_RECEIVED") "RECEIVED" else "OVERDUE"
            val payload = AsaasWebhookPayload(
                event = eventType,
                payment = AsaasPaymentItem(
                    id = "pay_${System.currentTimeMillis() % 100000}",
                    customerId = customerId,
                    value = 25.0,
                    billingType = "PIX",
                    status = paymentStatus
                )
            )
            // Send to simulation server or handle local
            try {
                // Failure to deliver the payload is only logged, and the local state change below
                // happens either way.
                apiService.sendAsaasWebhook(payload)
            } catch (e: Exception) {
                Log.d(TAG, "VPS webhook request fallback to local execution: ${e.message}")
            }

            // Apply the result locally right away
            withContext(Dispatchers.Main) {
                // SubscriptionManager is updated before licenseState, so when the collector in
                // init sees the change, the license already matches or ends with the same values.
                if (eventType == "PAYMENT_RECEIVED") {
                    SubscriptionManager.activateWeeklySubscription()
                    _licenseState.value = _licenseState.value.copy(
                        isLicenseActive = true,
                        subscriptionStatus = "ACTIVE",
                        fallbackErrorMessage = null,
                        lastSyncedAt = System.currentTimeMillis()
                    )
                } else {
                    SubscriptionManager.resetToFree()
                    _licenseState.value = _licenseState.value.copy(
                        isLicenseActive = false,
                        subscriptionStatus = "OVERDUE",
                        fallbackErrorMessage = null,
                        lastSyncedAt = System.currentTimeMillis()
                    )
                }
            }

            _eventFlow.emit("Webhook $eventType processado com sucesso!")
        } catch (e: Exception) {
            Log.e(TAG, "Erro simulando webhook: ${e.message}", e)
        }
    }

    /**
     * Other fields such as expiresAt and planType keep their last known values. Activity and
     * status come from SubscriptionManager, with a LOCAL suffix on the status.
     */
    private fun handleSyncFailure(errorMessage: String) {
        val localSub = SubscriptionManager.subscriptionState.value
        _licenseState.value = _licenseState.value.copy(
            isLoading = false,
            fallbackErrorMessage = errorMessage,
            isFallbackMode = true,
            isLicenseActive = localSub.isActive,
            subscriptionStatus = if (localSub.isActive) "ACTIVE (LOCAL)" else "OVERDUE (LOCAL)",
            lastSyncedAt = System.currentTimeMillis()
        )
    }

    private fun calculateRemainingDays(expiresAtStr: String?): Int {
        // A missing expiry yields 0 days, while an unparseable one yields 7.
        if (expiresAtStr.isNullOrEmpty()) return 0
        return try {
            // Very simple string safe check — if not parsed, we default to 7
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Replacing T lets ISO-style timestamps fit the space-separated pattern. parse(String)
            // ignores trailing text such as fractional seconds or a zone suffix and reads the time
            // in the device's default zone.
            val cleanedStr = expiresAtStr.replace("T", " ")
            val parsedDate = format.parse(cleanedStr)
            if (parsedDate != null) {
                val diff = parsedDate.time - System.currentTimeMillis()
                // Integer division truncates, so 36 hours left gives 1 day. A past expiry gives a
                // negative diff, which max clamps to 0.
                max(0, (diff / (1000 * 60 * 60 * 24)).toInt())
            } else 7
        } catch (e: Exception) {
            7 // if format is unparseable, default to 7 days standard
        }
    }

    private fun getNextWeekDueDate(): String {
        val calendar = Calendar.getInstance()
        // Calendar.add rolls over month and year ends, so the result is always exactly seven
        // calendar days ahead.
        calendar.add(Calendar.DAY_OF_YEAR, 7)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Only the date part is sent, formatted in the device's default time zone.
        return format.format(calendar.time)
    }
}
