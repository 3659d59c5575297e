/*
 * Turns any error from a Firestore operation into a JSON report of the error message, operation
 * type, path and the signed-in user's identity and providers, logs it at error level and returns
 * the same string. With no signed-in user the auth fields are left out and providerInfo is an
 * empty array.
 */
package com.example

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Prefer a Firestore error from the cause chain, else the first cause that is not a cancellation
    val rootError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // A failure reading auth state counts as no user, so the report is still built.
    val currentUser = try { Firebase.auth.currentUser } catch (e: Exception) { null }
    val errorInfo = JSONObject().apply {
        // Falls back to toString when the error has no message.
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        // org.json drops a key whose value is null, so a null path leaves no path field.
        put("path", path)
        put("authInfo", JSONObject().apply {
            put("userId", currentUser?.uid)
            put("email", currentUser?.email)
            put("emailVerified", currentUser?.isEmailVerified)
            put("tenantId", currentUser?.tenantId)
            put("providerInfo", JSONArray(
                currentUser?.providerData?.map { provider ->
                    JSONObject().apply {
                        put("providerId", provider.providerId)
                        put("email", provider.email)
                    }
                } ?: emptyList<JSONObject>()
            ))
        })
    }
    val jsonString = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
