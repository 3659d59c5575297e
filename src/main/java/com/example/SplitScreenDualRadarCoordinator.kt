/*
 * Watches on-screen app windows through an accessibility service, labels each one top, bottom or
 * full screen by its vertical center, and scrapes a price-and-distance offer from each window's
 * node text into StateFlows. When both halves yield an offer, both go to
 * DeepOrderPoolMergingEngine, and the overlay learns where the divider sits. A second path
 * launches a chosen app pair: it resolves launch intents with fallbacks, opens the top app,
 * toggles split screen and opens the bottom app adjacent after staggered delays. Without the
 * accessibility service, the pair is parked until resumePendingSplitScreenIfAny runs within three
 * minutes.
 */
package com.example

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ARQUITETURA DE MONITORAMENTO DE TELA DIVIDIDA (SPLIT SCREEN PAIRING)
 * =====================================================================
 * Monitora entregadores que executam iFood no modo Tela Dividida (Split Screen)
 * juntamente com 99Food, Rappi ou Loggi.
 * O coordenador varre a árvore de Accessibility Nodes de cada janela de aplicativo
 * ativa na tela e separa ofertas independentes pelas coordenadas
 * superiores e inferiores da tela do smartphone.
 */
class SplitScreenDualRadarCoordinator private constructor(private val context: Context) {

    // Pendência de auto-split aguardando o Radar Copiloto ser ativado na
    // Acessibilidade. Após a permissão, resumePendingSplitScreenIfAny retoma.
    @Volatile private var pendingPair: SplitScreenAppPair? = null
    /**
     * Wall-clock time when pendingPair was stored; resumePendingSplitScreenIfAny drops the pair
     * once more than 3 * 60_000 = 180,000 ms have passed since this moment.
     */
    @Volatile private var pendingPairTimestampMs: Long = 0L

    /**
     * True after a processWindows pass that saw two or more application windows with a readable
     * root, and forced true by simulateDualSplitWindowTelemetry.
     */
    private val _isSplitScreenActive = MutableStateFlow(false)
    val isSplitScreenActive: StateFlow<Boolean> = _isSplitScreenActive.asStateFlow()

    // Transmissores contínuos de dados das janelas topo e base
    private val _topWindowTelemetry = MutableStateFlow<SplitWindowTelemetry?>(null)
    /**
     * First window classified TOP on the latest pass, or null; with a single window it stays null
     * because that window is FULL_SCREEN rather than TOP.
     */
    val topWindowTelemetry: StateFlow<SplitWindowTelemetry?> = _topWindowTelemetry.asStateFlow()

    private val _bottomWindowTelemetry = MutableStateFlow<SplitWindowTelemetry?>(null)
    /**
     * Lower-half counterpart of the top flow; both are rewritten on every non-empty processWindows
     * call, so a vanished window clears its old value.
     */
    val bottomWindowTelemetry: StateFlow<SplitWindowTelemetry?> = _bottomWindowTelemetry.asStateFlow()

    // Exposição dos pares de divisão sugeridos
    private val _selectedPair = MutableStateFlow(PRECONFIGURED_PAIRS[0])
    /**
     * Starts at the first preconfigured pair until selectPair replaces it.
     */
    val selectedPair: StateFlow<SplitScreenAppPair> = _selectedPair.asStateFlow()

    fun selectPair(pair: SplitScreenAppPair) {
        // Only records the choice; nothing launches until launchSplitScreenPair is called with a
        // pair.
        _selectedPair.value = pair
    }

    /**
     * Após o usuário conceder "Permitir configurações restritas" e ativar o
     * Radar Copiloto na Acessibilidade, retoma o split-screen automático.
     */
    fun resumePendingSplitScreenIfAny(appContext: Context): Boolean {
        // With nothing parked, callers get false and no state changes.
        val pair = pendingPair ?: return false
        // Example: a pair stored at t=1,000,000 ms is still resumable at 1,180,000 ms but expired
        // at 1,180,001 ms.
        val withinWindow = System.currentTimeMillis() - pendingPairTimestampMs <= 3 * 60_000L
        if (withinWindow && JarvisAccessibilityService.getInstance() != null) {
            // Cleared before launching so a second call cannot launch the same pair again.
            pendingPair = null
            return launchSplitScreenPair(appContext, pair)
        }
        // An expired pair is dropped; a fresh pair whose service is still absent is kept so a
        // later call can retry.
        if (!withinWindow) pendingPair = null
        return false
    }

    /**
     * Analisa as janelas atuais na tela e processa as ofertas.
     */
    fun processWindows(accessibilityService: AccessibilityService, windows: List<AccessibilityWindowInfo>?) {
        // A null or empty list resets only the split flag; the top and bottom telemetry flows keep
        // whatever the previous pass set.
        if (windows.isNullOrEmpty()) {
            _isSplitScreenActive.value = false
            return
        }

        // Only application windows with a root count, so system bars, input-method and other
        // non-application windows never affect the split decision.
        val appWindows = windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.root != null }
        
        // Se houver 2 ou mais janelas de aplicativo, o modo de tela dividida está ativo!
        val isDualActive = appWindows.size >= 2
        _isSplitScreenActive.value = isDualActive

        val screenHeight = context.resources.displayMetrics.heightPixels
        // Midline is half the display height but never below 400 px: a 2400 px display gives 1200,
        // a 600 px one gives 400 rather than 300.
        val midScreenY = (screenHeight / 2).coerceAtLeast(400)

        // The root is fetched again here; a window that loses its root between the filter and this
        // point is skipped by mapNotNull.
        val allWindowTelemetries = appWindows.mapNotNull { window ->
            val root = window.root ?: return@mapNotNull null
            val rect = Rect()
            // Bounds are in screen coordinates, so their center compares directly against the
            // midline.
            window.getBoundsInScreen(rect)

            val packageName = root.packageName?.toString().orEmpty()
            val appName = resolveAppName(packageName)
            
            // Determinar a posição da janela vertical em relação ao centro
            val position = when {
                // With a single window every entry is FULL_SCREEN, so neither TOP nor BOTTOM
                // lookup matches below and both flows become null.
                !isDualActive -> WindowVerticalPosition.FULL_SCREEN
                // Example with midline 1200: a window spanning 0–1150 has center 575 and is TOP;
                // one spanning 1150–2300 has center 1725 and is BOTTOM.
                rect.centerY() < midScreenY -> WindowVerticalPosition.TOP
                else -> WindowVerticalPosition.BOTTOM
            }

            // Extrair telemetria condicional da janela apenas para mapeamento em background
            val offer = extractOfferFromWindowNode(packageName, appName, root)
            // Recycled only after extractOfferFromWindowNode has walked the whole subtree; the
            // root must not be read after this line.
            root.recycle()

            // isActive mirrors input focus, so at most the focused half is marked active.
            SplitWindowTelemetry(
                position = position,
                packageName = packageName,
                appName = appName,
                bounds = rect,
                latestOffer = offer,
                isActive = window.isFocused
            )
        }

        // If two windows land on the same side, only the first in list order is kept and the other
        // is ignored.
        val topWin = allWindowTelemetries.firstOrNull { it.position == WindowVerticalPosition.TOP }
        val bottomWin = allWindowTelemetries.firstOrNull { it.position == WindowVerticalPosition.BOTTOM }

        _topWindowTelemetry.value = topWin
        _bottomWindowTelemetry.value = bottomWin

        // Notifica o painel épico sobreposto (Overlay) sobre o modo tela dividida
        val dividerY = if (isDualActive && topWin != null && bottomWin != null) {
            (topWin.bounds.bottom + bottomWin.bounds.top) / 2
        } else if (isDualActive && topWin != null) {
            // With both halves known, the divider is the midpoint of the gap between them, e.g.
            // (1150 + 1170) / 2 = 1160; with only a top window, its bottom edge is used.
            topWin.bounds.bottom
        } else {
            // Single-window mode, and a split with no top window found, fall back to the clamped
            // midline.
            midScreenY
        }

        // The overlay is told the mode on every pass when draw-over-apps is granted, including
        // false, so it can leave split mode too.
        if (OverlayWindowManager.canDrawOverlays(context)) {
            val overlay = OverlayWindowManager.getInstance(context)
            overlay.setSplitScreenMode(isDualActive, dividerY)
        }

        // Mandar as ofertas extraídas para o Motor de Mescla de Pools de Pedidos
        if (topWin?.latestOffer != null && bottomWin?.latestOffer != null) {
            // Forwarding needs an offer from both halves; a lone offer still reaches its telemetry
            // flow but is never ingested.
            val engine = DeepOrderPoolMergingEngine.getInstance(context)
            engine.ingestPoolOffers(topWin.appName, listOf(topWin.latestOffer))
            engine.ingestPoolOffers(bottomWin.appName, listOf(bottomWin.latestOffer))
            Log.i(TAG, "⚡ Sucesso na leitura simultânea: Topo=${topWin.appName} R$ ${topWin.latestOffer?.value} | Base=${bottomWin.appName} R$ ${bottomWin.latestOffer?.value}")
        }
    }

    /**
     * Flattens the window's text into one space-joined blob, takes the first currency amount and
     * first distance, and returns an offer only when both parse to positive numbers.
     */
    private fun extractOfferFromWindowNode(
        packageName: String,
        appName: String,
        rootNode: AccessibilityNodeInfo
    ): ScreenPoolOffer? {
        val allTexts = mutableListOf<String>()
        collectTexts(rootNode, allTexts)
        val blob = allTexts.joinToString(" ")

        // Regras genéricas de extração de dados financeiros e distâncias no blob desta janela
        val valuePattern = Regex("(?:R\\$|BRL)\\s*([0-9]{1,3}(?:\\.[0-9]{3})*(?:,[0-9]{1,2})?|[0-9]+(?:[.,][0-9]{1,2})?)", RegexOption.IGNORE_CASE)
        // Captures a number before a kilometre word, e.g. "3,4 km" captures "3,4".
        val kmPattern = Regex("([0-9]+[.,]?[0-9]*)\\s*(?:km|quil[oô]metros)", RegexOption.IGNORE_CASE)
        // The trailing lookahead rejects a unit letter followed by more word characters, so "5
        // min" is not read as metres while "800 m" is.
        val meterPattern = Regex("([0-9]+)\\s*(?:m|metros)(?!\\w)", RegexOption.IGNORE_CASE)

        // The first currency match in the blob wins, so the amount from the earliest node in tree
        // order is used.
        val valueMatch = valuePattern.find(blob)
        val kmMatch = kmPattern.find(blob)
        // Metros só são considerados quando não há distância em km
        val meterMatch = if (kmMatch == null) meterPattern.find(blob) else null

        if (valueMatch != null && (kmMatch != null || meterMatch != null)) {
            // Dots are stripped as thousands separators and the comma becomes the decimal point:
            // "1.234,56" becomes 1234.56; unparseable text becomes 0.0.
            val finalValue = valueMatch.groupValues[1].replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0
            // Kilometre text only swaps comma for dot ("3,4" gives 3.4); a metre reading is
            // divided by 1000, so "800 m" gives 0.8.
            val finalKm = if (kmMatch != null) {
                kmMatch.groupValues[1].replace(',', '.').toDoubleOrNull() ?: 0.0
            } else {
                (meterMatch!!.groupValues[1].toDoubleOrNull() ?: 0.0) / 1000.0
            }

            // Zero on either side, including parse failures mapped to 0.0, ends in null rather
            // than an offer.
            if (finalValue > 0.0 && finalKm > 0.0) {
                // Heurística para restaurantes por período de texto
                val restaurantKeywords = listOf(
                    "Restaurante", "Shopping", "Habib", "Burger", "Outback", "Pizzaria", "Farmácia", "Farmacia", "Drogaria", "Mercado", "Lalamove", "Flash", "Passageiro"
                )
                // The first text containing any keyword, case-insensitively and as a substring,
                // becomes the store name; otherwise a generic label built from appName is used.
                val restaurantNode = allTexts.firstOrNull { text -> 
                    restaurantKeywords.any { kw -> text.contains(kw, ignoreCase = true) }
                } ?: "Estabelecimento $appName"

                val streetKeywords = listOf("Rua", "Av", "Alameda")
                // Same substring rule for the drop-off text, checked against three street words,
                // with a fixed fallback label when none match.
                val deliveryNode = allTexts.firstOrNull { text ->
                    streetKeywords.any { kw -> text.contains(kw, ignoreCase = true) }
                } ?: "Destino na Cidade"

                // Classification gets the full blob as well as the chosen labels.
                val category = OfferCategoryClassifier.classify(packageName, appName, restaurantNode, deliveryNode, blob)

                // The screen gives no map position: the pickup is taken at the rider's GPS fix
                // (apps dispatch offers near the rider) and the drop-off is set off by the trip
                // distance, as JarvisNeuralCockpitEngine places text-read offers. Without a fix
                // both stay 0,0 and the pool ignores the offer.
                val here = LocationService.globalLocationState.value
                val hasFix = here.latitude != 0.0 || here.longitude != 0.0
                // The store text fills both restaurantName and customerName.
                return ScreenPoolOffer(
                    appName = appName,
                    packageName = packageName,
                    restaurantName = restaurantNode,
                    customerName = restaurantNode, // mesmo para lojistas
                    dropoffAddress = deliveryNode,
                    value = finalValue,
                    distanceKm = finalKm,
                    pickupLat = if (hasFix) here.latitude else 0.0,
                    pickupLng = if (hasFix) here.longitude else 0.0,
                    dropoffLat = if (hasFix) here.latitude - finalKm * 0.005 else 0.0,
                    dropoffLng = if (hasFix) here.longitude - finalKm * 0.006 else 0.0,
                    category = category
                )
            }
        }

        return null
    }

    /**
     * Depth-first pre-order walk: each node adds its trimmed text, or its content description only
     * when text is blank, never both; blank nodes add nothing.
     */
    private fun collectTexts(node: AccessibilityNodeInfo?, list: MutableList<String>) {
        if (node == null) return
        val text = node.text?.toString()?.trim()
        val desc = node.contentDescription?.toString()?.trim()
        if (!text.isNullOrEmpty()) {
            list.add(text)
        } else if (!desc.isNullOrEmpty()) {
            list.add(desc)
        }
        for (i in 0 until node.childCount) {
            // A null child is passed on and returns immediately, so gaps in the tree are
            // tolerated.
            val child = node.getChild(i)
            collectTexts(child, list)
            // Each child is recycled after its whole subtree is read; the node passed in is left
            // for the caller to recycle.
            child?.recycle()
        }
    }

    /**
     * Returns false on a null service or any thrown exception; otherwise returns the platform's
     * own result for the split-screen toggle.
     */
    fun triggerSplitScreenMode(accessibilityService: AccessibilityService?): Boolean {
        if (accessibilityService == null) {
            Log.w(TAG, "JarvisAccessibilityService não está ativo.")
            return false
        }
        return try {
            val result = accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)
            Log.i(TAG, "Ação GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN disparada. Sucesso: $result")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao acionar tela dividida via AccessibilityService", e)
            false
        }
    }

    /**
     * Localiza o intent de lançamento oficial do app instalado no celular.
     */
    fun findLaunchIntent(primaryPackage: String, appName: String = ""): Intent? {
        // Uses the coordinator's stored application context rather than a caller context.
        val pm = context.packageManager
        return resolveLaunchIntent(pm, primaryPackage, appName)
    }

    /**
     * Resolve o melhor intent de lançamento instalado, com fallbacks conhecidos
     * para variações de package (ex.: Entregador iFood, 99 Driver).
     */
    private fun resolveLaunchIntent(pm: PackageManager, primaryPackage: String, appName: String): Intent? {
        // A linked set keeps the primary package first and drops duplicates, so a primary that
        // also appears among the fallbacks is tried once.
        val candidates = linkedSetOf<String>().apply {
            add(primaryPackage)
            // Package and display name are searched together in lowercase; only the first matching
            // branch adds fallbacks, and a hint matching nothing keeps only the primary.
            val hint = "$primaryPackage $appName".lowercase()
            when {
                "ifood" in hint -> addAll(
                    listOf(
                        "br.com.brainweb.ifood.entregador",
                        "com.ifood.entregador",
                        "br.com.ifood.driver",
                        "com.ifood.driver"
                    )
                )
                "99" in hint || "didiglobal" in hint || "taxis99" in hint -> addAll(
                    listOf(
                        "com.didiglobal.driver",
                        "com.taxis99.driver",
                        "com.taxis99"
                    )
                )
                "uber" in hint -> add("com.ubercab.driver")
                "rappi" in hint -> addAll(
                    listOf("com.rappi.courier", "com.grability.rappi.entregador", "com.grability.rappi", "com.rappi.driver")
                )
                "lalamove" in hint || "easyvan" in hint -> addAll(
                    listOf("com.lalamove.driver", "com.lalamove.global.driver", "hk.easyvan.app.driver")
                )
                "loggi" in hint -> add("com.loggi.driver")
                "borzo" in hint -> add("com.borzodelivery.driver")
            }
        }
        // The first candidate that yields a launch intent wins; blank entries, such as an empty
        // primaryPackage, are skipped.
        for (pkg in candidates) {
            if (pkg.isBlank()) continue
            pm.getLaunchIntentForPackage(pkg)?.let { return it }
        }
        // Null means no candidate is installed with a launchable entry point.
        return null
    }

    /**
     * Lança o par de aplicativos selecionado.
     *
     * Estratégia:
     *   1) Abrir o app de topo (janela principal).
     *   2) Após breve delay, tentar o split-screen via Acessibilidade e abrir o
     *      app de base em janela ADJACENTE.
     * NUNCA usamos FLAG_ACTIVITY_CLEAR_TASK nem NEW_DOCUMENT para dois apps
     * ao mesmo tempo.
     */
    fun launchSplitScreenPair(context: Context, pair: SplitScreenAppPair): Boolean {
        // This catch covers only the synchronous steps; the delayed callbacks below handle their
        // own failures.
        return try {
            val pm = context.packageManager
            val topIntent = resolveLaunchIntent(pm, pair.topPackage, pair.topAppName)
            val bottomIntent = resolveLaunchIntent(pm, pair.bottomPackage, pair.bottomAppName)

            // Se NENHUM dos dois está instalado: modo simulação/diagnóstico.
            if (topIntent == null && bottomIntent == null) {
                // Neither app resolves, so the user is told by toast and speech and nothing is
                // started.
                val msg = "${pair.topAppName} e ${pair.bottomAppName} não estão instalados neste aparelho (combo de simulação)."
                android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
                TextToSpeechManager.getInstance(context)
                    .speakVoiceAlert(msg)
                return false
            }

            // Se só um está instalado: abre o instalado normalmente (sem auto-split).
            if (topIntent == null || bottomIntent == null) {
                // Exactly one intent is non-null here because the both-null case returned above,
                // so the non-null assertion holds.
                val onlyIntent = topIntent ?: bottomIntent!!
                // NEW_TASK is required because the caller's context may not be an Activity.
                onlyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val shown = if (topIntent != null) pair.topAppName else pair.bottomAppName
                val missing = if (topIntent == null) pair.topAppName else pair.bottomAppName
                context.startActivity(onlyIntent)
                android.widget.Toast.makeText(
                    context,
                    "Abrindo $shown ($missing não está instalado neste aparelho).",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                // Reports true even though split screen was never attempted.
                return true
            }

            // Sem acessibilidade ativa o split-screen automático não é disparado.
            // Conduz o usuário direto para Acessibilidade, e retomamos sozinhos ao voltar.
            val hasA11y = JarvisAccessibilityService.getInstance() != null
            // Without the service the toggle cannot fire, so the pair and time are stored for
            // resumePendingSplitScreenIfAny before the user is sent to settings.
            if (!hasA11y) {
                pendingPair = pair
                pendingPairTimestampMs = System.currentTimeMillis()
                android.widget.Toast.makeText(
                    context,
                    "Ative 'Radar Copiloto' em Acessibilidade (ou libere 'Permitir configurações restritas' em Info do App). Depois a tela dividida abre automático!",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                TextToSpeechManager.getInstance(context)
                    .speakVoiceAlert(
                        "Ative a Acessibilidade do Radar Copiloto para abrir a tela dividida automaticamente."
                    )
                JarvisAccessibilityService.openAccessibilitySettings(context)
                // False tells the caller nothing was launched yet.
                return false
            }

            // Ambos instalados + acessibilidade ativa: tenta split-screen real.
            android.widget.Toast.makeText(
                context,
                "📱 Abrindo ${pair.topAppName} + ${pair.bottomAppName} em tela dividida...",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            TextToSpeechManager.getInstance(context)
                .speakVoiceAlert(
                    "Abrindo ${pair.topAppName} no topo e ${pair.bottomAppName} na base."
                )

            // Compacta o overlay para o modo tela dividida.
            if (OverlayWindowManager.canDrawOverlays(context)) {
                // The overlay is compacted before the apps open.
                OverlayWindowManager.getInstance(context).enterSplitScreenCompactMode()
            }

            // Recua a Activity host, se houver.
            val hostActivity = findHostActivity(context)
            // Only taken when the context chain reaches an Activity; a failure to move the task
            // back is ignored and launching continues.
            if (hostActivity != null) {
                try {
                    hostActivity.moveTaskToBack(true)
                } catch (_: Exception) {}
            }

            // Janela PRINCIPAL do app de topo.
            topIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // Started from the application context, which is why NEW_TASK is set on the intent
            // above.
            context.applicationContext.startActivity(topIntent)

            // Two chained 650 ms delays: the split toggle fires about 650 ms after the top app
            // starts and the bottom app about 1300 ms after.
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            handler.postDelayed({
                // Tenta split-screen automático primeiro.
                val acc = JarvisAccessibilityService.getInstance()
                var splitTriggered = false
                if (acc != null) {
                    try {
                        splitTriggered = acc.performGlobalAction(
                            AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN
                        )
                    } catch (e: Exception) {
                        // A failed toggle is only logged; the bottom app is still opened.
                        Log.w(TAG, "GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN falhou: ${e.message}")
                    }
                }

                // Abre o segundo em janela ADJACENTE — flags SEM CLEAR_TASK/NEW_DOCUMENT.
                handler.postDelayed({
                    try {
                        // LAUNCH_ADJACENT asks for the bottom app in the pane next to the top one.
                        bottomIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                        )
                        context.startActivity(bottomIntent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao abrir app inferior em janela adjacente: ${e.message}")
                    }
                    // When the toggle was not confirmed, the user gets a toast about pinning the
                    // top app manually.
                    if (!splitTriggered) {
                        android.widget.Toast.makeText(
                            context,
                            "Se o Android bloquear o split automático, fixe ${pair.topAppName} pelo botão Recentes.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }, 650L)
            }, 650L)

            // True means the sequence was scheduled, not that the split succeeded.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao lançar par de tela dividida: ${e.message}")
            // Any synchronous failure, such as a start rejected by the system, ends here with a
            // toast and false.
            android.widget.Toast.makeText(context, "Falha ao abrir apps: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
            false
        }
    }

    // Sobe a hierarquia de ContextWrapper até achar a Activity host (ou null se for Service).
    private fun findHostActivity(ctx: Context): android.app.Activity? {
        // Unwraps ContextWrapper layers until an Activity appears; an application or service
        // context ends at null.
        var current: Context? = ctx
        while (current != null) {
            if (current is android.app.Activity) return current
            current = if (current is android.content.ContextWrapper) current.baseContext else null
        }
        return null
    }

    /**
     * The first matching branch wins in the listed order; the digit check is a plain substring
     * test, and any other package falls back to its last dot segment, e.g. "com.example.driver"
     * gives "driver".
     */
    private fun resolveAppName(packageName: String): String {
        return when {
            packageName.contains("ifood", ignoreCase = true) -> "iFood"
            packageName.contains("didiglobal", ignoreCase = true) || packageName.contains("99", ignoreCase = true) -> "99Food"
            packageName.contains("rappi", ignoreCase = true) -> "Rappi"
            packageName.contains("uber", ignoreCase = true) -> "Uber Driver"
            packageName.contains("lalamove", ignoreCase = true) -> "Lalamove"
            else -> packageName.substringAfterLast('.')
        }
    }

    // Simulador de janela dual para previews e testes sem o duplo apps lançados
    fun simulateDualSplitWindowTelemetry() {
        // Two fixed sample offers stand in for scraped ones so previews can show both halves
        // without the apps running.
        val topOffer = ScreenPoolOffer(
            appName = "iFood",
            packageName = "com.ifood.entregador",
            restaurantName = "Fogo de Chão - Jardins",
            customerName = "Rua Augusta, 2077",
            dropoffAddress = "Av. Rebouças, 1800 - Pinheiros",
            value = 22.50,
            distanceKm = 3.4,
            pickupLat = -23.5590,
            pickupLng = -46.6620,
            dropoffLat = -23.5680,
            dropoffLng = -46.6850
        )

        val bottomOffer = ScreenPoolOffer(
            appName = "99Food",
            packageName = "com.didiglobal.driver",
            restaurantName = "Bullguer Jardins",
            customerName = "Alameda Lorena, 1430",
            dropoffAddress = "Rua dos Pinheiros, 600 - Pinheiros",
            value = 18.00,
            distanceKm = 2.9,
            pickupLat = -23.5630,
            pickupLng = -46.6650,
            dropoffLat = -23.5670,
            dropoffLng = -46.6880
        )

        // Sets the flows directly, bypassing processWindows, so the overlay is not updated.
        _isSplitScreenActive.value = true
        // Bounds 0–1150 and 1150–2300 put the implied divider at 1150 on a 2300 px tall frame.
        _topWindowTelemetry.value = SplitWindowTelemetry(
            position = WindowVerticalPosition.TOP,
            packageName = topOffer.packageName,
            appName = topOffer.appName,
            bounds = Rect(0, 0, 1080, 1150),
            latestOffer = topOffer,
            isActive = true
        )
        _bottomWindowTelemetry.value = SplitWindowTelemetry(
            position = WindowVerticalPosition.BOTTOM,
            packageName = bottomOffer.packageName,
            appName = bottomOffer.appName,
            bounds = Rect(0, 1150, 1080, 2300),
            latestOffer = bottomOffer,
            isActive = false
        )

        // Unlike processWindows, both offers are ingested without checking either.
        val engine = DeepOrderPoolMergingEngine.getInstance(context)
        engine.ingestPoolOffers("iFood", listOf(topOffer))
        engine.ingestPoolOffers("99Food", listOf(bottomOffer))
    }

    /**
     * Holds the log tag, the selectable pairs and the process-wide instance.
     */
    companion object {
        private const val TAG = "SplitScreenCoordinator"

        // Pares de aplicativos compatíveis
        val PRECONFIGURED_PAIRS = listOf(
            SplitScreenAppPair(
                id = "ifood_99",
                displayName = "iFood (Topo) + 99Food (Base)",
                topPackage = "com.ifood.entregador",
                topAppName = "iFood Entregador",
                bottomPackage = "com.didiglobal.driver",
                bottomAppName = "99 Motorista / 99Food",
                description = "Par clássico de alta densidade de pedidos em capitais e regiões centrais."
            ),
            SplitScreenAppPair(
                id = "ifood_rappi",
                displayName = "iFood (Topo) + Rappi (Base)",
                topPackage = "com.ifood.entregador",
                topAppName = "iFood Entregador",
                bottomPackage = "com.grability.rappi.entregador",
                bottomAppName = "Rappi Entregador",
                description = "Ideal para zonas nobres e polos gastronômicos com alta concentração de hubs."
            ),
            SplitScreenAppPair(
                id = "noventa_rappi",
                displayName = "99Food (Topo) + Rappi (Base)",
                topPackage = "com.didiglobal.driver",
                topAppName = "99 Motorista",
                bottomPackage = "com.grability.rappi.entregador",
                bottomAppName = "Rappi Entregador",
                description = "Excelente alternativa para alternância de horários de pico e dias de chuva."
            )
        )

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: SplitScreenDualRadarCoordinator? = null

        /**
         * Double-checked locking builds the instance once; it keeps the application context, so
         * later callers' contexts are ignored.
         */
        fun getInstance(context: Context): SplitScreenDualRadarCoordinator {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SplitScreenDualRadarCoordinator(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
