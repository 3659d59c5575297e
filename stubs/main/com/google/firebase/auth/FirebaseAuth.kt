/*
 * Stand-in for Firebase Auth (the sign-in service can't be had here): e-mail and password accounts
 * kept on the device in SharedPreferences of the default FirebaseApp's context, the signed-in user,
 * auth-state listeners, sign-out, an opaque ID token per sign-in and account deletion. Only the
 * members the app calls.
 */
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.security.MessageDigest
import java.util.UUID

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuthRecentLoginRequiredException(message: String) :
    FirebaseAuthException("ERROR_REQUIRES_RECENT_LOGIN", message)

interface UserInfo {
    val providerId: String
    val email: String?
}

class GetTokenResult(val token: String?)

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseUser internal constructor(
    private val owner: FirebaseAuth,
    val uid: String,
    override val email: String?,
) : UserInfo {
    override val providerId: String = "firebase"
    /**
     * Always false in this stub, unlike Firebase, where it turns true once the address has been
     * verified.
     */
    val isEmailVerified: Boolean = false
    val tenantId: String? = null
    val providerData: List<UserInfo>
        get() = listOf(object : UserInfo {
            override val providerId = "password"
            override val email = this@FirebaseUser.email
        })

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = owner.idTokenFor(this, forceRefresh)

    fun delete(): Task<Void> = owner.deleteUser(this)
}

class FirebaseAuth private constructor(context: Context) {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = prefs.getString(KEY_CURRENT, null)?.let { uid ->
        FirebaseUser(this, uid, prefs.getString("email_of_$uid", null))
    }
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val cleanEmail = email.trim().lowercase()
        return when {
            !cleanEmail.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) ->
                failure("ERROR_INVALID_EMAIL", "O e-mail informado é inválido.")
            password.length < 6 ->
                failure("ERROR_WEAK_PASSWORD", "A senha precisa ter pelo menos 6 caracteres.")
            prefs.contains("uid_of_$cleanEmail") ->
                failure("ERROR_EMAIL_ALREADY_IN_USE", "Já existe uma conta com este e-mail.")
            else -> {
                val uid = UUID.randomUUID().toString().replace("-", "").take(28)
                // Accounts exist only in this device's SharedPreferences, so one made on another
                // device or install cannot sign in here, unlike Firebase, which keeps accounts on
                // its servers.
                prefs.edit()
                    .putString("uid_of_$cleanEmail", uid)
                    .putString("email_of_$uid", cleanEmail)
                    .putString("hash_of_$uid", hash(uid, password))
                    .apply()
                signIn(uid, cleanEmail)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val cleanEmail = email.trim().lowercase()
        val uid = prefs.getString("uid_of_$cleanEmail", null)
        return if (uid == null || prefs.getString("hash_of_$uid", null) != hash(uid, password)) {
            failure("ERROR_INVALID_CREDENTIAL", "E-mail ou senha incorretos.")
        } else {
            signIn(uid, cleanEmail)
        }
    }

    fun signOut() {
        prefs.edit().remove(KEY_CURRENT).apply()
        currentUser = null
        notifyListeners()
    }

    internal fun idTokenFor(user: FirebaseUser, forceRefresh: Boolean): Task<GetTokenResult> {
        if (currentUser?.uid != user.uid) {
            return Tasks.forException(FirebaseAuthException("ERROR_USER_TOKEN_EXPIRED", "Sessão expirada."))
        }
        val key = "token_of_${user.uid}"
        if (forceRefresh || prefs.getString(key, null) == null) {
            // The token is a random UUID, not the signed JWT Firebase returns, so it carries no
            // claims and no signature.
            prefs.edit().putString(key, UUID.randomUUID().toString()).apply()
        }
        return Tasks.forResult(GetTokenResult(prefs.getString(key, null)))
    }

    internal fun deleteUser(user: FirebaseUser): Task<Void> {
        val signedInAt = prefs.getLong("signin_at_${user.uid}", 0L)
        if (System.currentTimeMillis() - signedInAt > RECENT_LOGIN_WINDOW_MS) {
            return Tasks.forException(
                FirebaseAuthRecentLoginRequiredException("Esta operação exige um login recente.")
            )
        }
        prefs.edit()
            .remove("uid_of_${user.email}")
            .remove("email_of_${user.uid}")
            .remove("hash_of_${user.uid}")
            .remove("token_of_${user.uid}")
            .remove("signin_at_${user.uid}")
            .apply()
        signOut()
        return Tasks.forResult(null)
    }

    private fun signIn(uid: String, email: String): Task<AuthResult> {
        prefs.edit()
            .putString(KEY_CURRENT, uid)
            .putLong("signin_at_$uid", System.currentTimeMillis())
            .apply()
        val user = FirebaseUser(this, uid, email)
        currentUser = user
        notifyListeners()
        // The Task is already complete when returned, whereas Firebase completes it after a
        // network round trip.
        return Tasks.forResult(object : AuthResult {
            override val user = user
        })
    }

    private fun notifyListeners() {
        // Listeners run synchronously on the thread that signed in or out, whereas Firebase
        // delivers auth-state callbacks on the main thread.
        synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    private fun <T> failure(code: String, message: String): Task<T> =
        Tasks.forException(FirebaseAuthException(code, message))

    private fun hash(uid: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$uid:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val KEY_CURRENT = "current_uid"
        private const val RECENT_LOGIN_WINDOW_MS = 5 * 60 * 1000L
        private var instance: Pair<FirebaseApp, FirebaseAuth>? = null

        /** One instance per FirebaseApp object (FirebaseApp's equals only compares names). */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = FirebaseApp.getInstance()
            return synchronized(this) {
                instance?.takeIf { it.first === app }?.second
                    ?: FirebaseAuth(app.applicationContext).also { instance = app to it }
            }
        }
    }
}
