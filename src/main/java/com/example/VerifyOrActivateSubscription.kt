/*
 * A non-blank auth token is stored and verified; otherwise a non-blank activation key is
 * activated; if both are blank, nothing happens.
 */
package com.example

import android.content.Context

internal suspend fun verifyOrActivateSubscription(
    authToken: String,
    context: Context,
    activationKey: String
) {
    if (authToken.isNotBlank()) {
        SubscriptionManager.setAuthToken(authToken)
        SubscriptionManager.verifySubscriptionWithServer(context)
    } else if (activationKey.isNotBlank()) {
        SubscriptionManager.activateKeyWithServer(context, activationKey)
    }
}
