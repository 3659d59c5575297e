/*
 * Holds the rider's plan state for the app: its preferences file, the current SubscriptionState
 * that screens and the scan quota read, and the user's auth token that NetworkModule sends as
 * Bearer on every path that is not an admin path. The plan checks themselves live in the server
 * calls beside this file.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SubscriptionManager {
    const val PREFS_NAME = "radar_subscription_prefs"

    lateinit var prefs: SharedPreferences

    private val _subscriptionState = MutableStateFlow(SubscriptionState())
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    @Volatile
    private var authToken: String? = null

    fun getAuthToken(): String? = authToken

    fun setAuthToken(token: String?) {
        authToken = token
    }

    /**
     * The plan already loaded stands until the server's token check (VerifySubscriptionWithServer)
     * joins the build.
     */
    suspend fun verifySubscriptionWithServer(context: Context?): Boolean =
        subscriptionState.value.isActive

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
