package com.example

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * DeliveryLog: Represents an individual delivery entry.
 */
@IgnoreExtraProperties
data class DeliveryLog(
    @DocumentId val id: String = "",
    val userId: String = "",
    val appSource: String = "",
    val restaurant: String = "",
    val payoutBrl: Double = 0.0,
    val distanceKm: Double = 0.0,
    val merged: Boolean = false,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
