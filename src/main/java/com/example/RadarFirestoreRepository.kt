/*
 * Syncs one rider's goal profile and delivery log with Firestore under users/{uid}, exposing live
 * reads as Flows and writes and deletes as suspend calls that return Result. Each write first
 * checks that the signed-in Firebase user matches the userId the caller passes. It then clamps or
 * cleans the input and writes with server timestamps. Failures go through handleFirestoreError
 * with the path involved, but coroutine cancellation is always rethrown. All profile reads and
 * writes target the single document named by PROFILE_DOC_ID.
 */
package com.example

import android.content.Context

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.snapshots

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * The FirebaseAuth instance supplies the current uid that every write and delete compares against.
 */
class RadarFirestoreRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth,
) {
    /**
     * Opens the Firestore database whose id is stored in a string resource, not the default
     * database, and keeps the default Firebase auth.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id),
        ),
    )

    /**
     * Throws IllegalStateException when nobody is signed in; callers catch it and return it as a
     * failed Result.
     */
    private fun requireUserId(): String =
        auth.currentUser?.uid
            ?: error("Usuário precisa entrar com o Google antes de sincronizar na nuvem.")

    fun observeProfile(userId: String): Flow<RiderGoalProfile?> {
        val path = "users/$userId/profiles/$PROFILE_DOC_ID"
        return db.collection("users")
            .document(userId)
            .collection("profiles")
            .document(PROFILE_DOC_ID)
            .snapshots()
            .map { snapshot ->
                if (snapshot.exists()) {
                    // ESTIMATE reads server timestamps still pending from a local write as local
                    // estimates instead of null.
                    snapshot.toObject(
                        RiderGoalProfile::class.java,
                        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                    )
                } else {
                    // A missing document emits null, so collectors can tell "no profile yet" apart
                    // from an error.
                    null
                }
            }
            .catch { error ->
                val firestoreError =
                    generateSequence(error) { it.cause }
                        .filterIsInstance<FirebaseFirestoreException>()
                        .firstOrNull()
                // Cancellation is rethrown untouched unless a Firestore exception sits somewhere
                // in its cause chain.
                if (firestoreError == null && error is CancellationException) throw error
                // A Throwable that is not an Exception, such as an Error, leaves e null and is
                // rethrown without being reported.
                val e = firestoreError ?: error as? Exception
                // Errors are reported only while the same user is still signed in, so a listener
                // that fails after sign-out or an account switch is not reported.
                if (e != null && auth.currentUser?.uid == userId) {
                    handleFirestoreError(e, OperationType.GET, path)
                }
                // The original error is rethrown, so the collector's flow still ends with the
                // failure.
                throw error
            }
    }

    /**
     * Emits at most the 30 newest deliveries by createdAt, newest first; orderBy leaves out
     * documents that lack createdAt.
     */
    fun observeRecentDeliveries(userId: String): Flow<List<DeliveryLog>> {
        val path = "users/$userId/deliveries"
        return db.collection("users")
            .document(userId)
            .collection("deliveries")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(30)
            .snapshots()
            .map { snapshot ->
                snapshot.toObjects(
                    DeliveryLog::class.java,
                    DocumentSnapshot.ServerTimestampBehavior.ESTIMATE,
                )
            }
            .catch { error ->
                val firestoreError =
                    generateSequence(error) { it.cause }
                        .filterIsInstance<FirebaseFirestoreException>()
                        .firstOrNull()
                if (firestoreError == null && error is CancellationException) throw error
                val e = firestoreError ?: error as? Exception
                if (e != null && auth.currentUser?.uid == userId) {
                    handleFirestoreError(e, OperationType.LIST, path)
                }
                throw error
            }
    }

    suspend fun saveProfileSettings(
        userId: String,
        dailyGoalBrl: Double,
        minGainPerKm: Double,
        minOfferValue: Double,
    ): Result<Unit> {
        val docPath = "users/$userId/profiles/$PROFILE_DOC_ID"
        return try {
            val currentUserId = requireUserId()
            // A failed check throws IllegalStateException, which the catch below reports with
            // WRITE and returns as a failure.
            check(currentUserId == userId) { "Sessão alterada; escrita entre usuários bloqueada." }

            // Clamp all numeric values to sane ranges
            val safeGoal = dailyGoalBrl.coerceIn(0.0, 50_000.0)
            // Out-of-range values are clamped, not rejected, for example 60000 becomes 50000 and
            // -5 becomes 0.
            val safeMinGain = minGainPerKm.coerceIn(0.0, 500.0)
            val safeMinOffer = minOfferValue.coerceIn(0.0, 5_000.0)

            val docRef = db.collection("users")
                .document(currentUserId)
                .collection("profiles")
                .document(PROFILE_DOC_ID)

            // Use update() for existing docs.
            // Fall back to set() only on first-ever write when the document doesn't exist yet.
            val existing = docRef.get().await()
            // update() fails on a missing document, so the read picks the call: update keeps the
            // stored userId and createdAt, while the first set() writes both.
            if (existing.exists()) {
                docRef.update(
                    mapOf(
                        "dailyGoalBrl" to safeGoal,
                        "minGainPerKm" to safeMinGain,
                        "minOfferValue" to safeMinOffer,
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                ).await()
            } else {
                docRef.set(
                    mapOf(
                        "userId" to currentUserId,
                        "dailyGoalBrl" to safeGoal,
                        "minGainPerKm" to safeMinGain,
                        "minOfferValue" to safeMinOffer,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ),
                ).await()
            }
            // Success is returned only after the server write completes, because await suspends
            // until the task finishes.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, docPath)
            Result.failure(e)
        }
    }

    suspend fun recordDeliveryLog(
        userId: String,
        appSource: String,
        restaurant: String,
        payoutBrl: Double,
        distanceKm: Double,
        merged: Boolean,
    ): Result<Unit> {
        // This starts as the collection path and is replaced by the new document's path once its
        // id exists, so early failures report the collection.
        var docPath = "users/$userId/deliveries"
        return try {
            val currentUserId = requireUserId()
            check(currentUserId == userId) { "Sessão alterada; escrita entre usuários bloqueada." }

            // Collapse empties, strip whitespace and hard-cap both text fields
            // to keep the row schema predictable.
            val cleanAppSource = appSource
                .trim()
                .ifEmpty { "Radar" }
                .take(40)
            val cleanRestaurant = restaurant
                .trim()
                .ifEmpty { "Entrega" }
                .take(120)
            // Payout is capped at 10000 and distance at 1000, and negatives become 0.
            val cleanPayout = payoutBrl.coerceIn(0.0, 10_000.0)
            val cleanDistance = distanceKm.coerceIn(0.0, 1_000.0)

            val docRef = db.collection("users")
                .document(currentUserId)
                .collection("deliveries")
                .document()
            docPath = docRef.path
            val payload = mapOf(
                "userId" to currentUserId,
                "appSource" to cleanAppSource,
                "restaurant" to cleanRestaurant,
                "payoutBrl" to cleanPayout,
                "distanceKm" to cleanDistance,
                "merged" to merged,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Re-throw CancellationException so cooperative cancellation is not swallowed.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            Result.failure(e)
        }
    }

    /**
     * Deletes all `profiles` and `deliveries` documents of [userId].
     */
    suspend fun deleteAllUserData(userId: String): Result<Unit> {
        val basePath = "users/$userId"
        return try {
            val currentUserId = requireUserId()
            check(currentUserId == userId) { "Sessão alterada; exclusão entre usuários bloqueada." }

            val userDoc = db.collection("users").document(currentUserId)
            // Each subcollection is read whole and deleted in its own batch, so if deliveries
            // fail, the profiles are already gone. The users/{uid} document itself is kept.
            listOf("profiles", "deliveries").forEach { subcol ->
                val snapshot = userDoc.collection(subcol).get().await()
                // An empty subcollection skips the commit.
                if (snapshot.isEmpty) return@forEach
                val batch = db.batch()
                snapshot.documents.forEach { batch.delete(it.reference) }
                batch.commit().await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure here, including the identity checks, is reported against the user's
            // base path.
            handleFirestoreError(e, OperationType.WRITE, basePath)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * The fixed id makes each user keep exactly one profile document, which the observer and
         * the writer share.
         */
        const val PROFILE_DOC_ID = "cockpit"
    }
}
