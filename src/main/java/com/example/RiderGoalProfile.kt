/*
 * Holds a rider's daily goal and offer minimums, mapped to and from a Firestore document.
 */
package com.example

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Defaults supply the no-argument constructor Firestore needs, and the server fills the null
 * timestamps on write.
 */
@IgnoreExtraProperties
data class RiderGoalProfile(
    @DocumentId val id: String = "",
    val userId: String = "",
    val dailyGoalBrl: Double = 300.0,
    val minGainPerKm: Double = 4.5,
    val minOfferValue: Double = 15.0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
