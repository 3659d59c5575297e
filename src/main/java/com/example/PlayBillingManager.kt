/*
 * Wraps the Google Play Billing client in a process-wide singleton that connects, loads the two
 * subscription products, launches the purchase screen, acknowledges returned purchases and
 * restores purchases the account already owns. `initialize` must run first: it builds the client
 * and `prefs`, then `startBillingConnection` refreshes the catalog and re-processes owned
 * subscriptions once setup succeeds. Results reach callers in two ways. Three `StateFlow`s carry
 * connection, purchase and catalog state. A single stored callback is answered by whichever path
 * finishes a purchase. Each purchase outcome, whether from a new flow or a restore, goes through
 * `processPurchase`, which writes `prefs`, activates Pro access and logs analytics.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gerenciador de cobrança In-App via Google Play Billing.
 *
 * Responsável por:
 * - Conectar ao BillingClient (PurchasesUpdatedListener)
 * - Consultar produtos de assinatura publicados no Play Console
 * - Iniciar o fluxo oficial de compra (tela nativa do Google Play)
 * - Confirmar as compras retornadas (acknowledge)
 * - Liberar recursos via SubscriptionManager
 * - Restaurar compras já existentes na conta Google
 */
object PlayBillingManager {

    private const val TAG = "PlayBillingManager"

    // IDs configurados no Google Play Console
    const val SUBSCRIPTION_ID_MONTHLY = "radar_pro_mensal"
    /**
     * These two IDs are the only products queried. Any product ID other than the annual one is
     * treated as monthly when choosing labels, the `annual` flag and the logged value.
     */
    const val SUBSCRIPTION_ID_ANNUAL = "radar_pro_anual"

    /**
     * Set only by `initialize`. If `processPurchase` runs before `initialize`, `prefs.edit()`
     * throws `UninitializedPropertyAccessException`.
     */
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    /**
     * These keys record only the most recent processed purchase. Each processed purchase
     * overwrites the previous values, and nothing in this object reads them back.
     */
    private const val PREFS_BILLING = "radar_play_billing_prefs"
    private const val KEY_LAST_PURCHASE_TOKEN = "last_play_purchase_token"
    private const val KEY_LAST_ORDER_ID = "last_play_order_id"
    private const val KEY_LAST_PRODUCT_ID = "last_play_product_id"
    private const val KEY_PURCHASE_TIMESTAMP = "last_play_timestamp"

    /**
     * Work runs on the main dispatcher, and Play calls are moved to IO with `withContext`, so
     * flows and the callback are touched from the main thread. `SupervisorJob` keeps one failing
     * launch from cancelling the others. The scope is never cancelled.
     */
    private val billingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Built once and kept for the life of the process. It stays null until `initialize`, and every
     * public entry point checks for null and readiness before use.
     */
    private var billingClient: BillingClient? = null
    /**
     * Keyed by product ID and filled only by a successful `refreshSubscriptionCatalog`.
     * `launchSubscriptionPurchase` needs a hit here, because the billing flow requires the real
     * `ProductDetails` object.
     */
    private val cachedProductDetails = mutableMapOf<String, ProductDetails>()
    /**
     * Holds one slot. A new purchase overwrites any earlier unanswered callback, and every path
     * that answers it clears it afterwards, so it is invoked at most once per stored value.
     */
    private var pendingPurchaseCallback: ((Boolean, String) -> Unit)? = null

    /**
     * Moves from `DISCONNECTED` to `CONNECTING`, then to `CONNECTED`, `UNAVAILABLE` or `ERROR`.
     * The `CONNECTING` value also blocks duplicate `startConnection` calls.
     */
    private val _connectionState = kotlinx.coroutines.flow.MutableStateFlow(PlayBillingConnectionState.DISCONNECTED)
    val connectionState: StateFlow<PlayBillingConnectionState> = _connectionState.asStateFlow()

    private val _purchaseState = kotlinx.coroutines.flow.MutableStateFlow<PlayBillingPurchaseState>(PlayBillingPurchaseState.Idle)
    val purchaseState: StateFlow<PlayBillingPurchaseState> = _purchaseState.asStateFlow()

    /**
     * Starts as an empty list, gets the hard-coded defaults in `initialize`, and is replaced by
     * Play data only when Play returns at least one product.
     */
    private val _availableSubscriptions = kotlinx.coroutines.flow.MutableStateFlow<List<PlaySubscriptionProduct>>(emptyList())
    val availableSubscriptions: StateFlow<List<PlaySubscriptionProduct>> = _availableSubscriptions.asStateFlow()

    /**
     * Can be called more than once. The client is built only the first time, but `appContext` and
     * `prefs` are reassigned and a connection attempt is made on every call.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE)

        loadDefaultSubscriptionProducts()

        if (billingClient == null) {
            // Pending-purchase support must be enabled when the client is built, or purchases that
            // complete later, such as cash payments, cannot be delivered.
            val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()

            billingClient = BillingClient.newBuilder(appContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build()
        }

        startBillingConnection()
    }

    /**
     * Provides display data before Play answers, or when it never does. It runs only while the
     * list is empty, so a catalog already loaded from Play is not overwritten on a later
     * `initialize`.
     */
    private fun loadDefaultSubscriptionProducts() {
        if (_availableSubscriptions.value.isNotEmpty()) return
        _availableSubscriptions.value = listOf(
            PlaySubscriptionProduct(
                productId = SUBSCRIPTION_ID_MONTHLY,
                title = "Radar Pro Mensal",
                description = "Varredura ilimitada, comandos de voz no capacete e filtro anti-prejuízo",
                formattedPrice = "R$ 99,90",
                periodLabel = "Mensal",
                trialDays = 7
            ),
            PlaySubscriptionProduct(
                productId = SUBSCRIPTION_ID_ANNUAL,
                title = "Radar Pro Anual (Desconto 45%)",
                description = "Economize mais de R$ 548 no ano com todos os recursos Pro liberados",
                formattedPrice = "R$ 650,00",
                periodLabel = "Anual (R$ 54,16/mês)",
                trialDays = 7
            )
        )
    }

    /**
     * Also serves as a retry hook for the purchase and restore paths. When the client is already
     * ready, it skips reconnecting and only reloads the catalog and owned purchases.
     */
    fun startBillingConnection() {
        val client = billingClient ?: return
        if (client.isReady) {
            _connectionState.value = PlayBillingConnectionState.CONNECTED
            billingScope.launch {
                refreshSubscriptionCatalog()
                queryExistingPurchasesInternal()
            }
            return
        }

        // A second call during setup returns here. Otherwise two listeners would be registered for
        // the same connection attempt.
        if (_connectionState.value == PlayBillingConnectionState.CONNECTING) return
        _connectionState.value = PlayBillingConnectionState.CONNECTING

        try {
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            _connectionState.value = PlayBillingConnectionState.CONNECTED
                            Log.d(TAG, "Google Play Billing v9 conectado com sucesso.")
                            // The catalog is loaded before purchases are queried, in one
                            // coroutine, so a purchase started right after connecting is likely to
                            // find cached details.
                            billingScope.launch {
                                refreshSubscriptionCatalog()
                                queryExistingPurchasesInternal()
                            }
                        }
                        // These codes mean the device or account cannot bill, so the state is set
                        // to `UNAVAILABLE`. Other failures become `ERROR`.
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            _connectionState.value = PlayBillingConnectionState.UNAVAILABLE
                            Log.w(TAG, "Google Play Billing indisponível neste dispositivo: ${billingResult.debugMessage}")
                        }
                        else -> {
                            _connectionState.value = PlayBillingConnectionState.ERROR
                            Log.e(TAG, "Erro ao configurar BillingClient (${billingResult.responseCode}): ${billingResult.debugMessage}")
                        }
                    }
                }

                // Only the state changes here. Reconnection relies on
                // `enableAutoServiceReconnection` or on a later `startBillingConnection` call.
                override fun onBillingServiceDisconnected() {
                    _connectionState.value = PlayBillingConnectionState.DISCONNECTED
                    Log.w(TAG, "Serviço Google Play Billing desconectado; reconexão automática acionada quando necessário.")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Exceção ao iniciar conexão com Play Billing: ${e.message}", e)
            _connectionState.value = PlayBillingConnectionState.ERROR
        }
    }

    /**
     * Returns silently when the client is not ready, leaving both the cache and the displayed list
     * unchanged. Callers then see a cache miss instead of an error.
     */
    suspend fun refreshSubscriptionCatalog() {
        val client = billingClient ?: return
        if (!client.isReady) return

        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SUBSCRIPTION_ID_MONTHLY)
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SUBSCRIPTION_ID_ANNUAL)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        val result = withContext(Dispatchers.IO) { client.queryProductDetails(queryParams) }

        if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Play may return fewer products than requested, for example only the monthly one if
            // the annual one is not published. Only returned products are cached, and cached
            // entries are never removed.
            val detailsList = result.productDetailsList ?: emptyList()
            for (details in detailsList) {
                cachedProductDetails[details.productId] = details
            }

            // An empty answer keeps the defaults. A non-empty answer replaces the whole list, so a
            // product Play did not return disappears from the display.
            if (detailsList.isNotEmpty()) {
                _availableSubscriptions.value = detailsList.map { details ->
                    val offer = details.subscriptionOfferDetails?.firstOrNull()
                    // Pricing phases are listed in chronological order, so the last phase of the
                    // first offer is the recurring price. For a free trial followed by a paid
                    // month, this is the paid month's price. With no offer, the price becomes an
                    // empty string.
                    val trialPhase = offer?.pricingPhases?.pricingPhaseList?.lastOrNull()
                    PlaySubscriptionProduct(
                        productId = details.productId,
                        title = details.title,
                        description = details.description,
                        formattedPrice = trialPhase?.formattedPrice ?: "",
                        periodLabel = if (details.productId == SUBSCRIPTION_ID_ANNUAL) "Anual" else "Mensal",
                        trialDays = 7
                    )
                }
            }
            Log.d(TAG, "Catálogo Google Play carregado: ${detailsList.size} assinatura(s).")
        } else {
            Log.w(TAG, "Não foi possível consultar produtos no Play Console (${result.billingResult.responseCode}): ${result.billingResult.debugMessage}")
        }
    }

    /**
     * Returns before the outcome is known. `onComplete` is answered later, either in this
     * coroutine when setup fails, or through `purchasesUpdatedListener` once Play finishes.
     */
    fun launchSubscriptionPurchase(
        activity: Activity,
        productId: String,
        onComplete: (success: Boolean, message: String) -> Unit = { _, _ -> }
    ) {
        val client = billingClient
        // Fails immediately instead of waiting for the connection it just started. The message
        // asks the user to retry once setup may have finished.
        if (client == null || !client.isReady) {
            startBillingConnection()
            val msg = "Google Play Billing desconectado. Tente novamente em alguns segundos."
            _purchaseState.value = PlayBillingPurchaseState.Error(msg)
            onComplete(false, msg)
            return
        }

        // Stored before the coroutine starts so every failure branch below, and the Play listener,
        // can answer the same callback.
        pendingPurchaseCallback = onComplete
        _purchaseState.value = PlayBillingPurchaseState.Loading

        billingScope.launch {
            // A cache miss triggers one catalog refresh before giving up. This covers a purchase
            // started before the first refresh has finished.
            var details = cachedProductDetails[productId]
            if (details == null) {
                refreshSubscriptionCatalog()
                details = cachedProductDetails[productId]
            }

            if (details == null) {
                val msg = "Plano '$productId' ainda não publicado no Google Play Console para este app."
                _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
                return@launch
            }

            // Always takes the first offer returned for the product. A product with no offers
            // fails here instead of launching.
            val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (offerToken.isNullOrBlank()) {
                val msg = "Nenhuma oferta ativa encontrada no Play Console para '$productId'."
                _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
                return@launch
            }

            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build()

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .build()

            // An OK result only means the Play screen opened. The callback stays stored until
            // `handlePurchasesUpdated` reports the actual outcome.
            val launchResult = client.launchBillingFlow(activity, flowParams)
            if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val msg = "Não foi possível abrir o Google Play (${launchResult.responseCode}): ${launchResult.debugMessage}"
                _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
            }
        }
    }

    /**
     * Initialized with the object itself, so it already exists when `initialize` passes it to the
     * client builder.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        handlePurchasesUpdated(billingResult, purchases)
    }

    /**
     * Play's single entry point for purchase results, covering flows launched here and purchases
     * updated outside the app. Every branch either answers the stored callback or hands the
     * purchases to `processPurchase`, which answers it.
     */
    private fun handlePurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases.isNullOrEmpty()) {
                    val msg = "Nenhuma compra retornada pelo Google Play."
                    _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                    pendingPurchaseCallback?.invoke(false, msg)
                    pendingPurchaseCallback = null
                    return
                }

                // Purchases are processed one by one in a single coroutine. Because each
                // `processPurchase` answers and clears the callback, only the first purchase's
                // outcome reaches the caller.
                billingScope.launch {
                    for (purchase in purchases) {
                        processPurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val msg = "Assinatura cancelada pelo usuário."
                _purchaseState.value = PlayBillingPurchaseState.Cancelled(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
            }
            // The caller is told success at once, while the restore runs in the background. This
            // branch does not change `purchaseState`; the later `processPurchase` call sets it.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Compra já existente — restaurar acesso automaticamente
                billingScope.launch { queryExistingPurchasesInternal() }
                val msg = "Você já possui esta assinatura ativa na conta Google."
                pendingPurchaseCallback?.invoke(true, msg)
                pendingPurchaseCallback = null
            }
            else -> {
                val msg = "Erro no Google Play (${billingResult.responseCode}): ${billingResult.debugMessage}"
                _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
            }
        }
    }

    /**
     * Acknowledges a completed purchase if needed, persists its identifiers, activates Pro access
     * and publishes the result. A pending purchase, or one in any other state, only reports a
     * message and grants nothing.
     */
    private suspend fun processPurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Confirma a compra via acknowledge
                if (!purchase.isAcknowledged) {
                    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    val ackResult = withContext(Dispatchers.IO) {
                        billingClient?.acknowledgePurchase(acknowledgeParams)
                    }

                    // A null result means `billingClient` was null, and it counts as a failure
                    // like a non-OK code. The message then shows "null" as the code, and access is
                    // not granted.
                    if (ackResult?.responseCode != BillingClient.BillingResponseCode.OK) {
                        val msg = "Falha ao confirmar compra no Google Play (${ackResult?.responseCode})."
                        _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                        pendingPurchaseCallback?.invoke(false, msg)
                        pendingPurchaseCallback = null
                        return
                    }
                }

                // Compra válida — libera recursos Pro
                val productId = purchase.products.firstOrNull() ?: SUBSCRIPTION_ID_MONTHLY
                // Falls back to the monthly ID when the purchase lists no products, and to a fixed
                // order ID when Play gives none, so the values stored and logged are never null.
                val orderId = purchase.orderId ?: "GPA.VERIFIED"
                val isAnnual = productId == SUBSCRIPTION_ID_ANNUAL

                // `apply` writes asynchronously. The values below are therefore not guaranteed to
                // be on disk when the success callback runs.
                prefs.edit()
                    .putString(KEY_LAST_PURCHASE_TOKEN, purchase.purchaseToken)
                    .putString(KEY_LAST_ORDER_ID, orderId)
                    .putString(KEY_LAST_PRODUCT_ID, productId)
                    .putLong(KEY_PURCHASE_TIMESTAMP, purchase.purchaseTime)
                    .apply()

                SubscriptionManager.activateProSubscription(annual = isAnnual)
                // The logged value is fixed, 650.0 for annual and 99.90 otherwise, and does not
                // come from the Play price loaded into the catalog.
                FirebaseAnalyticsManager.logPurchaseSuccess(
                    transactionId = orderId,
                    item = productId,
                    value = if (isAnnual) 650.0 else 99.90,
                    paymentMethod = "google_play"
                )

                val successMsg = "Assinatura confirmada pelo Google Play! Recursos Pro liberados."
                _purchaseState.value = PlayBillingPurchaseState.Success(orderId, productId, successMsg)
                pendingPurchaseCallback?.invoke(true, successMsg)
                pendingPurchaseCallback = null
            }
            // Access is not granted yet. The purchase arrives again through the listener or a
            // restore once its state becomes `PURCHASED`.
            Purchase.PurchaseState.PENDING -> {
                val msg = "Pagamento pendente de confirmação no Google Play. Assim que compensar, seu acesso será liberado."
                _purchaseState.value = PlayBillingPurchaseState.Pending(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
            }
            else -> {
                val msg = "Estado de compra não concluído."
                _purchaseState.value = PlayBillingPurchaseState.Error(msg)
                pendingPurchaseCallback?.invoke(false, msg)
                pendingPurchaseCallback = null
            }
        }
    }

    /**
     * Unlike a purchase, this does not store a callback: `onResult` is called directly with the
     * number of active subscriptions found. When the client is not ready it reports 0 at once and
     * starts connecting.
     */
    fun restorePurchases(onResult: (restored: Int, message: String) -> Unit) {
        val client = billingClient
        if (client == null || !client.isReady) {
            startBillingConnection()
            onResult(0, "Google Play Billing indisponível no momento.")
            return
        }

        _purchaseState.value = PlayBillingPurchaseState.Loading

        billingScope.launch {
            val activeCount = queryExistingPurchasesInternal()

            // With a positive count, `purchaseState` keeps whatever the last `processPurchase`
            // set, `Success` or `Error`. Only the zero case resets it to `Idle`.
            if (activeCount > 0) {
                FirebaseAnalyticsManager.logSubscriptionRestored(activeCount)
                onResult(activeCount, "$activeCount assinatura(s) ativa(s) restaurada(s) do Google Play!")
            } else {
                FirebaseAnalyticsManager.logSubscriptionRestored(0)
                _purchaseState.value = PlayBillingPurchaseState.Idle
                onResult(0, "Nenhuma assinatura ativa encontrada nesta conta Google.")
            }
        }
    }

    /**
     * Returns the number of `PURCHASED` subscriptions it found. That number includes purchases
     * whose acknowledgement failed inside `processPurchase`.
     */
    private suspend fun queryExistingPurchasesInternal(): Int {
        val client = billingClient ?: return 0
        if (!client.isReady) return 0

        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val result = withContext(Dispatchers.IO) { client.queryPurchasesAsync(queryParams) }
        // A failed query returns 0, the same as an account with no subscriptions, so
        // `restorePurchases` reports "none found" in both cases.
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) return 0

        // Pending purchases are skipped. Each active one goes through `processPurchase` again,
        // which re-activates Pro, overwrites `prefs`, logs another purchase event and answers any
        // stored callback.
        val activePurchases = result.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        for (purchase in activePurchases) {
            processPurchase(purchase)
        }
        return activePurchases.size
    }

    /**
     * Sets only the purchase flow back to `Idle`. Any stored callback stays stored until a later
     * result answers it.
     */
    fun resetPurchaseState() {
        _purchaseState.value = PlayBillingPurchaseState.Idle
    }
}
