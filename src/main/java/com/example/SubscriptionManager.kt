/*
 * The subscription manager, reduced to the one member the network package calls: the user's auth
 * token, which NetworkModule sends as Bearer on every path that is not an admin path. It is null
 * until a subscription token is stored; [START] and [PLANS] write the rest of this object
 * (initialize, subscription state, storing and checking the token).
 */
package com.example

object SubscriptionManager {
    @Volatile
    private var authToken: String? = null

    fun getAuthToken(): String? = authToken
}
