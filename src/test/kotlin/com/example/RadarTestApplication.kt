package com.example

import android.app.Application
import android.content.Context
import android.credentials.IClearCredentialStateCallback
import android.credentials.ICredentialManager
import android.os.Binder
import android.os.IBinder
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import com.google.firebase.FirebaseApp
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

/**
 * The application Robolectric runs (robolectric.properties). On a device the manifest's
 * FirebaseInitProvider starts Firebase and androidx.startup's InitializationProvider starts
 * WorkManager; Robolectric starts no providers, so this does the same for each test's fresh
 * application (WorkManager through work-testing, which gives every test its own work database).
 * Robolectric's device also lacks a phone's SMS service, which SmsManager asks for the SIM before
 * it splits a text: a minimal one answers with subscription 1 (and false to its yes/no questions), and Robolectric's ShadowSmsManager
 * keeps what is sent. Nor has it the credential service that Credential Manager asks to clear the
 * saved sign-ins (a clear would wait for ever): a minimal one reports each clear as done.
 */
class RadarTestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        // Robolectric keeps static fields from test to test; singletons that hold the application
        // context start empty, as in a new process, so none reads an earlier test's settings.
        listOf(WebSocketKeepAliveEngine::class.java to "INSTANCE", TextToSpeechManager::class.java to "instance", OverlayWindowManager::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        WorkManagerTestInitHelper.initializeTestWorkManager(this, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        val binder = Binder()
        val smsService = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 1
                else -> null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, smsService)
        val credentialService = Proxy.newProxyInstance(ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { _, method, args ->
            if (method.name == "clearCredentialState") (args[1] as IClearCredentialStateCallback).onSuccess()
            if (method.returnType == IBinder::class.java) binder else null
        } as ICredentialManager
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, credentialService)
    }
}
