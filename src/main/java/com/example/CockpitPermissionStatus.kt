/*
 * Holds granted flags for five permissions; missingCount and allCriticalReady recompute from them
 * on every read.
 */
package com.example

data class CockpitPermissionStatus(
    val hasLocation: Boolean,
    val hasPostNotifications: Boolean,
    val hasNotificationListener: Boolean,
    val hasAccessibility: Boolean,
    val hasOverlay: Boolean
) {
    /**
     * Counts the false flags, so denied location and overlay give 2.
     */
    val missingCount: Int
        get() = listOf(
            hasLocation,
            hasPostNotifications,
            hasNotificationListener,
            hasAccessibility,
            hasOverlay
        ).count { !it }

    val allCriticalReady: Boolean
        get() = missingCount == 0
}
