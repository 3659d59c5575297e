/*
 * Keeps one observable snapshot of delivery orders waiting at restaurant kitchens and counts them
 * down once per second. The scenario loaders, the timer loop and pickup marking each build a new
 * order list and pass it to updateState. updateState works out the pickup sequence and advice
 * text, then publishes a single new KitchenStackState through the StateFlow. The init block loads
 * the default scenario, so collectors see two orders before any call is made. Ticking starts only
 * after startTimerLoop is called; from then on each order that turns ready at the counter is spoken
 * through DeliveryAudioNotificationService.
 */
package com.example

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object KitchenWaitTimerEngine {
    private const val TAG = "KitchenWaitTimer"
    /**
     * Runs on Dispatchers.Default, so state updates from the loop arrive off the main thread; the
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    enum class KitchenCategory(val avgPrepMinutes: Int, val label: String) {
        FAST_FOOD(4, "Fast Food (Balcão Rápido)"),
        CONVENIENCE_DRINKS(2, "Bebidas / Conveniência"),
        PIZZERIA(12, "Pizzaria / Forno"),
        CASUAL_DINING(14, "Restaurante Casual / Massas"),
        STEAKHOUSE_GOURMET(18, "Gourmet / Carnes / Grelhados")
    }

    enum class OrderKitchenStatus {
        PREPARING, // Em preparação
        ALMOST_READY, // Quase pronto
        READY_AT_COUNTER, // Pronto no balcão de entrega
        PICKED_UP // Retirado
    }

    /**
     * initialSeconds is set by the scenarios and never changed here; only remainingSeconds and
     * status move.
     */
    data class KitchenOrder(
        val orderId: String,
        val appName: String,
        val restaurantName: String,
        val category: KitchenCategory,
        val initialSeconds: Int,
        val remainingSeconds: Int,
        val status: OrderKitchenStatus
    )

    data class KitchenStackState(
        val orders: List<KitchenOrder> = emptyList(),
        val recommendedPickupSequence: String = "",
        val tacticalAdvice: String = "",
        val isTimerRunning: Boolean = false
    )

    private val _stackState = MutableStateFlow(KitchenStackState())
    val stackState: StateFlow<KitchenStackState> = _stackState.asStateFlow()

    init {
        loadDefaultScenario()
    }

    fun loadDefaultScenario() {
        val ordersList = listOf(
            KitchenOrder(
                orderId = "ord_ifood_outback",
                appName = "iFood",
                restaurantName = "Outback Steakhouse Paulista",
                category = KitchenCategory.STEAKHOUSE_GOURMET,
                initialSeconds = 14 * 60,
                remainingSeconds = 5 * 60 + 20,
                status = OrderKitchenStatus.PREPARING
            ),
            KitchenOrder(
                orderId = "ord_99_bk",
                appName = "99 Food",
                restaurantName = "Burger King Paulista",
                category = KitchenCategory.FAST_FOOD,
                initialSeconds = 4 * 60,
                remainingSeconds = 45,
                status = OrderKitchenStatus.ALMOST_READY
            )
        )
        updateState(ordersList)
    }

    fun startTimerLoop(context: Context) {
        // Returns early while a loop is already flagged as running, so repeated calls start only
        // one ticking coroutine.
        if (_stackState.value.isTimerRunning) return
        _stackState.value = _stackState.value.copy(isTimerRunning = true)

        scope.launch {
            // The flag is re-read each tick; updateState keeps it through copy, so only an
            // explicit change to isTimerRunning or scope cancellation ends the loop.
            while (isActive && _stackState.value.isTimerRunning) {
                delay(1000)
                // Built and published under the same lock as the rider's pickup and reset, so
                // neither is overwritten by a list built from the older snapshot.
                synchronized(this@KitchenWaitTimerEngine) {
                    val currentOrders = _stackState.value.orders.map { order ->
                        if (order.status != OrderKitchenStatus.PICKED_UP && order.remainingSeconds > 0) {
                            val next = order.remainingSeconds - 1
                            // Status comes from the new count: 1 becomes 0 and READY_AT_COUNTER, 61
                            // becomes 60 and ALMOST_READY, 120 becomes 119 and PREPARING.
                            val newStatus = when {
                                next <= 0 -> OrderKitchenStatus.READY_AT_COUNTER
                                next <= 60 -> OrderKitchenStatus.ALMOST_READY
                                else -> OrderKitchenStatus.PREPARING
                            }
                            order.copy(remainingSeconds = next, status = newStatus)
                        } else if (order.status == OrderKitchenStatus.PICKED_UP) {
                            order
                        } else {
                            // An order that is not picked up and already has 0 or fewer seconds is
                            // pinned to 0 and READY_AT_COUNTER.
                            order.copy(remainingSeconds = 0, status = OrderKitchenStatus.READY_AT_COUNTER)
                        }
                    }
                    // Avisa nos fones quando um pedido acaba de ficar pronto no balcão
                    val previous = _stackState.value.orders.associateBy { it.orderId }
                    currentOrders.filter { it.status == OrderKitchenStatus.READY_AT_COUNTER && previous[it.orderId]?.status != OrderKitchenStatus.READY_AT_COUNTER }
                        .forEach {
                            DeliveryAudioNotificationService.getInstance(context).announceQueueChange(
                                DeliveryAudioNotificationService.QueueChangeType.PICKUP_SEQUENCE_CHANGED, it.appName, it.restaurantName
                            )
                        }
                    updateState(currentOrders)
                }
            }
        }
    }

    /**
     * An id that matches no order leaves the list unchanged, but the state is still republished.
     */
    @Synchronized
    fun markOrderPickedUp(orderId: String) {
        val currentOrders = _stackState.value.orders.map { order ->
            if (order.orderId == orderId) {
                order.copy(remainingSeconds = 0, status = OrderKitchenStatus.PICKED_UP)
            } else {
                order
            }
        }
        updateState(currentOrders)
    }

    @Synchronized
    fun resetScenario(fastFoodFirst: Boolean) {
        if (fastFoodFirst) {
            loadDefaultScenario()
        } else {
            // Cenário alternativo: pizzaria em preparo e bebidas já prontas no balcão
            val ordersList = listOf(
                KitchenOrder(
                    orderId = "ord_rappi_pizzaria",
                    appName = "Rappi",
                    restaurantName = "Pizza Hut Consolação",
                    category = KitchenCategory.PIZZERIA,
                    initialSeconds = 12 * 60,
                    remainingSeconds = 8 * 60,
                    status = OrderKitchenStatus.PREPARING
                ),
                KitchenOrder(
                    orderId = "ord_ze_bebidas",
                    appName = "Zé Delivery",
                    restaurantName = "Adega Paulista Express",
                    category = KitchenCategory.CONVENIENCE_DRINKS,
                    initialSeconds = 2 * 60,
                    remainingSeconds = 0,
                    status = OrderKitchenStatus.READY_AT_COUNTER
                )
            )
            updateState(ordersList)
        }
    }

    private fun updateState(orders: List<KitchenOrder>) {
        val readyCount = orders.count { it.status == OrderKitchenStatus.READY_AT_COUNTER }

        // Only orders still at the kitchens count: a picked-up one holds 0 seconds and would
        // otherwise be advised as the fastest. On ties both calls return the first matching order,
        // so a list whose times are all equal yields the same order twice and keeps the
        // simultaneous text.
        val waiting = orders.filter { it.status != OrderKitchenStatus.PICKED_UP }
        val longestWaitOrder = waiting.maxByOrNull { it.remainingSeconds }
        val fastestOrder = waiting.minByOrNull { it.remainingSeconds }

        var recommendedSeqText = "Retirada simultânea liberada nos balcões"
        val tacticalAdvice: String

        if (fastestOrder != null && longestWaitOrder != null && fastestOrder.orderId != longestWaitOrder.orderId) {
            // Names are cut to 16 characters. In the default scenario, 320 s against 45 s gives
            // "Outback Steakhou" to wait for and "Burger King Paul" to pick up.
            recommendedSeqText = "1º Aguardar ${longestWaitOrder.restaurantName.take(16)} -> 2º Retirar ${fastestOrder.restaurantName.take(16)}"
        }

        // In the alternative scenario the drinks are ready at 0 s while the pizza has 480 s, which
        // is more than 120, so the warning shows "08:00". The default scenario's fastest order has
        // 45 s and is not ready, so the synced message is used.
        if (fastestOrder != null && fastestOrder.status == OrderKitchenStatus.READY_AT_COUNTER && longestWaitOrder != null && longestWaitOrder.remainingSeconds > 120) {
            tacticalAdvice = "⚠️ ATENÇÃO: O pedido ${fastestOrder.restaurantName} já está pronto. Evite retirá-lo agora para não esfriar na bag enquanto aguarda o preparo do ${longestWaitOrder.restaurantName} (${formatTime(longestWaitOrder.remainingSeconds)} restantes)."
        } else {
            tacticalAdvice = "✅ Ordem sincronizada: Ambos os pedidos estarão prontos com janela menor que 2 minutos."
        }

        // copy leaves isTimerRunning untouched, so refreshing the orders never stops or starts the
        // loop.
        _stackState.value = _stackState.value.copy(
            orders = orders,
            recommendedPickupSequence = recommendedSeqText,
            tacticalAdvice = tacticalAdvice
        )
    }

    /**
     * Negative input clamps to 0 and minutes do not wrap into hours: 320 gives "05:20" and 3600
     * gives "60:00". Locale.US keeps the digits ASCII.
     */
    fun formatTime(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        val min = s / 60
        val sec = s % 60
        return String.format(Locale.US, "%02d:%02d", min, sec)
    }
}
