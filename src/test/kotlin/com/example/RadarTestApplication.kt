package com.example

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * The application Robolectric runs (robolectric.properties). On a device the manifest's
 * FirebaseInitProvider starts Firebase; Robolectric starts no providers, so this does the same for
 * each test's fresh application.
 */
class RadarTestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        // Robolectric keeps static fields from test to test; singletons that hold the application
        // context start empty, as in a new process, so none reads an earlier test's settings.
        listOf(WebSocketKeepAliveEngine::class.java to "INSTANCE", TextToSpeechManager::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}
