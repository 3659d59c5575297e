/*
 * Records one analytics event; id and timestamp default to a random UUID and the current epoch
 * milliseconds.
 */
package com.example

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class AnalyticsEvent(
    val id: String = UUID.randomUUID().toString(),
    val eventName: String,
    val category: AnalyticsCategory,
    val timestamp: Long = System.currentTimeMillis(),
    val parameters: Map<String, Any> = emptyMap()
) {
    fun getFormattedTime(): String {
        // A new formatter per call shows only the hour, minute and second in the default locale
        // and time zone.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
