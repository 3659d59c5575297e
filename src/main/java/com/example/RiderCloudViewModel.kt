/*
 * Exposes a rider's cloud-stored goal profile and recent delivery log as UI state, and writes
 * filter settings and accepted deliveries back through the repository. Each observed repository
 * flow is mapped to Success, turned into Error on failure, and shared with stateIn starting from
 * Loading, so collectors never receive an exception. Write calls launch in viewModelScope and
 * report outcomes through one nullable status message, which the UI resets with clearStatusMessage
 * after showing it.
 */
package com.example

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RiderCloudViewModel(
    private val repository: RadarFirestoreRepository,
    private val currentUserId: String
) : ViewModel() {

    private companion object {
        const val TAG = "RiderCloudVM"
        /**
         * WhileSubscribed keeps the upstream listener running for 5 seconds after the last
         * collector leaves, so a quick resubscription reuses the same collection instead of
         * starting over from Loading.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    /** Success(null) means the rider has no saved profile yet. */
    val profileState: StateFlow<CloudUiState<RiderGoalProfile?>> =
        repository
            .observeProfile(currentUserId)
            .map<RiderGoalProfile?, CloudUiState<RiderGoalProfile?>> { CloudUiState.Success(it) }
            .catch { throwable ->
                // First Firestore exception anywhere in the cause chain
                val firestoreError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // A cancellation with no Firestore exception in its cause chain is rethrown so
                // ordinary coroutine cancellation ends the flow rather than showing up as an
                // Error; a CancellationException wrapping a FirebaseFirestoreException is still
                // reported as Error.
                if (firestoreError == null && throwable is CancellationException) {
                    throw throwable
                }
                // If a wrapper exception has a Firestore cause, the Firestore exception's message
                // is shown rather than the wrapper's.
                val error = firestoreError ?: throwable
                Log.w(TAG, "Erro ao observar perfil em nuvem", error)
                // Once catch emits, the upstream collection has ended, so the profile state stays
                // at this Error while this collection lasts.
                emit(CloudUiState.Error(error.message ?: "Falha ao sincronizar perfil"))
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = CloudUiState.Loading
            )

    val deliveriesState: StateFlow<CloudUiState<List<DeliveryLog>>> =
        repository
            .observeRecentDeliveries(currentUserId)
            .map<List<DeliveryLog>, CloudUiState<List<DeliveryLog>>> { CloudUiState.Success(it) }
            .catch { throwable ->
                // First Firestore exception anywhere in the cause chain
                val firestoreError = generateSequence(throwable) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // Same cancellation rule as the profile stream: only cancellations with no
                // Firestore cause propagate.
                if (firestoreError == null && throwable is CancellationException) {
                    throw throwable
                }
                val error = firestoreError ?: throwable
                Log.w(TAG, "Erro ao observar entregas em nuvem", error)
                emit(CloudUiState.Error(error.message ?: "Falha ao sincronizar entregas"))
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = CloudUiState.Loading
            )

    /**
     * Both write methods share this single slot, so the most recent finished write decides the
     * message.
     */
    private val _syncStatusMessage = MutableStateFlow<String?>(null)
    val syncStatusMessage: StateFlow<String?> = _syncStatusMessage.asStateFlow()

    fun saveFiltersToCloud(
        dailyGoalBrl: Double,
        minGainPerKm: Double,
        minOfferValue: Double
    ) {
        viewModelScope.launch {
            val result = repository.saveProfileSettings(
                userId = currentUserId,
                dailyGoalBrl = dailyGoalBrl,
                minGainPerKm = minGainPerKm,
                minOfferValue = minOfferValue
            )

            // A success also replaces any earlier error text, so a stale failure is not left
            // showing.
            _syncStatusMessage.value =
                if (result.isSuccess) {
                    "Filtros sincronizados na nuvem"
                } else {
                    result.exceptionOrNull()?.localizedMessage ?: "Erro ao salvar filtros na nuvem"
                }
        }
    }

    fun syncAcceptedDelivery(
        appSource: String,
        restaurant: String,
        payoutBrl: Double,
        distanceKm: Double,
        merged: Boolean
    ) {
        viewModelScope.launch {
            val result = repository.recordDeliveryLog(
                userId = currentUserId,
                appSource = appSource,
                restaurant = restaurant,
                payoutBrl = payoutBrl,
                distanceKm = distanceKm,
                merged = merged
            )

            // Successful records leave the message untouched; only failures are reported for
            // deliveries.
            if (result.isFailure) {
                _syncStatusMessage.value = result.exceptionOrNull()?.localizedMessage
                    ?: "Erro ao registrar corrida na nuvem"
            }
        }
    }

    /**
     * Resetting to null lets the UI treat a non-null value as a new message to display once.
     */
    fun clearStatusMessage() {
        _syncStatusMessage.value = null
    }
}
