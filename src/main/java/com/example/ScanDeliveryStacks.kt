/*
 * Refreshes the shared offer list, first pulling pending stacks from the backend and falling back
 * to a simulated offer when demo mode is on. Each new offer goes to the front of the list and
 * bumps the scanned counter. The top offer is announced by voice when speech is enabled, and
 * toasts report each outcome.
 */
package com.example

import android.content.Context
import android.widget.Toast

suspend fun scanDeliveryStacks(
    context: Context,
    offersList: androidx.compose.runtime.snapshots.SnapshotStateList<RadarOffer>,
    voiceManager: com.example.NeuralVoiceManager?,
    scannedOffersCountState: androidx.compose.runtime.MutableIntState,
    isVoiceEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    isDemoModeEnabledState: androidx.compose.runtime.MutableState<Boolean>,
) {
    HapticFeedbackHelper.vibrateSuccess(context)
    Toast.makeText(context, "Varrendo entregas nos apps parceiros...", Toast.LENGTH_SHORT).show()

    // Fetch pending stacks from the backend and add the ones not yet listed
    val pendingStacks = RadarDecisionEngine.fetchPendingStacks()
    if (pendingStacks.isNotEmpty()) {
        var addedCount = 0
        for (stackJson in pendingStacks) {
            val offer = MergedDeliverySearchEngine.mapBackendStackToRadarOffer(stackJson)
            // An offer whose id is already listed is skipped, so repeated scans add no duplicates.
            // Repeats within one batch are caught too, because each add is visible to the next
            // check.
            if (offersList.none { it.id == offer.id }) {
                offersList.add(0, offer)
                scannedOffersCountState.intValue = scannedOffersCountState.intValue + 1
                addedCount++
            }
        }

        if (addedCount > 0) {
            Toast.makeText(context, "$addedCount novas entregas sincronizadas dos apps!", Toast.LENGTH_SHORT).show()
            // Because each new offer is inserted at index 0, the top offer is the last new stack
            // in backend order: stacks A then B leave B on top.
            offersList.firstOrNull()?.let { topOffer ->
                if (isVoiceEnabledState.value) {
                    voiceManager?.announceNewOffer(
                        topOffer.appName,
                        topOffer.restaurant,
                        topOffer.value,
                        topOffer.distanceKm,
                        topOffer.gainPerKm,
                        topOffer.neuralDecision.decision
                    )
                }
            }
            // Returning here means demo generation only runs when the backend gave no new offers.
            return
        }
    }

    if (isDemoModeEnabledState.value) {
        val newOffer = LiveDispatchSimulator.generateNextOffer()
        offersList.add(0, newOffer)
        scannedOffersCountState.intValue = scannedOffersCountState.intValue + 1
        if (isVoiceEnabledState.value) {
            voiceManager?.announceNewOffer(
                newOffer.appName,
                newOffer.restaurant,
                newOffer.value,
                newOffer.distanceKm,
                newOffer.gainPerKm,
                newOffer.neuralDecision.decision
            )
        }
    } else {
        Toast.makeText(context, "Radar Real ativo: aguardando novas ofertas dos apps parceiros.", Toast.LENGTH_SHORT).show()
    }
}
