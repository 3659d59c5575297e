/*
 * One alert of the SOS history: where and when it fired, who was told, the background work that
 * carried it, its delivery status and when it was resolved.
 */
package com.example

import java.util.UUID

data class EmergencySosLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestampMillis: Long = System.currentTimeMillis(),
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double,
    val mapsUrl: String,
    val contactsNotifiedCount: Int,
    val workManagerId: String,
    val status: String,
    val networkDelivered: Boolean,
    val resolvedAtMillis: Long? = null
)
