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
    }
}
