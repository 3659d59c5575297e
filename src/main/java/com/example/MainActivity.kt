/*
 * MainActivity boots the app's shared services in onCreate and hosts a Compose UI that chooses
 * between a sign-in screen and the delivery cockpit based on Firebase auth state. onCreate runs in
 * a fixed order: crash reporting, the voice engine, location diagnostics, foreground services
 * (gated on location permission), backend sync, FCM, the TTS singletons and the SOS and payment
 * managers, then setContent. Inside the UI, a polling effect keeps day/night mode current, and a
 * ViewModel keyed by UID scopes cloud data to the signed-in rider. onResume and onPause toggle the
 * overlay's foreground flag and the shake listener, and onDestroy shuts the voice and TTS engines
 * down.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.location.LocationServices
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Held as a field only so onDestroy can shut it down; it stays null until onCreate assigns it.
     */
    private var voiceManager: NeuralVoiceManager? = null
    /**
     * Compose state seeded with the launch intent and replaced in onNewIntent, so any composable
     * reading it recomposes when a new intent arrives.
     */
    private val currentIntentState = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the reporter is already in place for everything that
        // follows.
        GlobalCrashReporter.initialize(this)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        currentIntentState.value = intent

        // Voice engine shared with the cockpit UI.
        val manager = NeuralVoiceManager(this)
        voiceManager = manager

        // --- DIAGNÓSTICO INICIAL: FUSED LOCATION PROVIDER CLIENT (GMS) ---
        val hasFineLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough, so a user who granted only coarse location still gets the
        // foreground services started below.
        val hasLocationPerm = hasFineLoc || hasCoarseLoc
        // The whole diagnostic block is wrapped so a failure to obtain the Play services client is
        // only logged and never aborts onCreate.
        try {
            val fusedClient = LocationServices.getFusedLocationProviderClient(this)
            // The safe cast yields null if the service is unavailable, and the == true comparison
            // on the next line then reports the GPS provider as off rather than throwing.
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
            val gpsEnabledHardware = locationManager?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true
            Log.i("MainActivity", "📡 [DIAGNÓSTICO INICIAL] FusedLocationProviderClient instanciado com sucesso. Permissão de GPS Concedida: $hasLocationPerm | Provedor GPS Hardware Ativo: $gpsEnabledHardware")

            // Se a permissão estiver concedida, consultamos imediatamente a última localização conhecida
            if (hasLocationPerm) {
                // lastLocation completes asynchronously, so these listeners run after onCreate
                // returns; a null result means there is no cached fix yet, and both branches only
                // log.
                fusedClient.lastLocation.addOnSuccessListener { lastLoc ->
                    if (lastLoc != null) {
                        Log.i("MainActivity", "✅ [DIAGNÓSTICO FUSED] Última coordenada obtida: Lat=${lastLoc.latitude}, Lon=${lastLoc.longitude}, Precisão=${lastLoc.accuracy}m, Provedor=${lastLoc.provider}")
                    } else {
                        Log.i("MainActivity", "ℹ️ [DIAGNÓSTICO FUSED] FusedLocationProvider online, aguardando primeiro fix de satélite.")
                    }
                }.addOnFailureListener { err ->
                    Log.w("MainActivity", "⚠️ [DIAGNÓSTICO FUSED] Falha na consulta inicial da última localização: ${err.message}")
                }
            } else {
                Log.w("MainActivity", "⚠️ [DIAGNÓSTICO FUSED] FusedLocationProvider pronto, mas aguardando permissão de runtime (ACCESS_FINE_LOCATION) do usuário.")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ [DIAGNÓSTICO FUSED] Erro crítico ao inicializar FusedLocationProviderClient: ${e.message}", e)
        }

        // Foreground services are only started once location permission is granted
        if (hasLocationPerm) {
            try {
                LocationForegroundService.start(this)
            } catch (e: Exception) {
                Log.e("MainActivity", "Falha ao iniciar LocationForegroundService: ${e.message}")
            }
            // Inicia também o serviço keep-alive do radar
            try {
                RadarKeepAliveForegroundService.start(this)
            } catch (e: Exception) {
                Log.e("MainActivity", "Falha ao iniciar RadarKeepAliveForegroundService: ${e.message}")
            }
        } else {
            Log.i("MainActivity", "Aguardando concessão de permissão de GPS para iniciar serviços em primeiro plano.")
        }

        // Inicializa a sincronização com o backend do radar
        RadarBackendSyncManager.initialize(this)

        // --- FIREBASE CLOUD MESSAGING: Inicialização de Canais e Tópicos ---
        try {
            Log.i("MainActivity", "🔥 [FCM INIT] Configurando Firebase Cloud Messaging para alertas de blitz e ofertas...")
            RadarFirebaseMessagingService.initializeFcm(this)
            Log.i("MainActivity", "✅ [FCM INIT] Canais e tópicos FCM configurados com sucesso (blitz_alerts, offers, combo_alerts).")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ [FCM INIT] Falha ao inicializar FCM: ${e.message}", e)
        }

        // --- PRE-INITIALIZE THE SHARED TTS ENGINES ---
        TextToSpeechManager.getInstance(this)
        OfferTextToSpeechEngine.getInstance(this)

        // --- INICIALIZAR RESPONSE AGENT (SHAKE EMERGENCY SOS ALERT) ---
        ShakeEmergencyManager.initialize(this)
        AsaasCheckoutManager.initialize(this)
        SubscriptionManager.initialize(this)
        EmergencySosManager.initialize(this)

        setContent {
            val context = androidx.compose.ui.platform.LocalContext.current
            val systemDarkTheme = androidx.compose.foundation.isSystemInDarkTheme()
            // The value is remembered without a key, so it survives recomposition; it is seeded
            // from the stored preference combined with the current system dark setting.
            var isNightMode by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(ThemePreferencesManager.resolveEffectiveNightMode(context, systemDarkTheme)) }

            // Re-resolves the effective day/night mode periodically
            androidx.compose.runtime.LaunchedEffect(systemDarkTheme) {
                // The loop never exits on its own; it is cancelled at the delay suspension point
                // when the composition leaves or systemDarkTheme changes and restarts the effect.
                while (true) {
                    val resolvedNightMode = ThemePreferencesManager.resolveEffectiveNightMode(context, systemDarkTheme)
                    // Speech happens only on a transition. The first pass usually matches the
                    // seeded value, so it stays silent; if a later pass resolves true while the UI
                    // is in day mode, the state flips and, with eye-fatigue protection enabled,
                    // the night message is spoken.
                    if (isNightMode != resolvedNightMode) {
                        isNightMode = resolvedNightMode
                        // Anuncia por voz a mudança automática de tema
                        if (ThemePreferencesManager.isEyeFatigueProtectionEnabled(context)) {
                            if (resolvedNightMode) {
                                manager.speak("Modo Cockpit Noturno ativado automaticamente. Reduzindo fadiga ocular para corridas noturnas.")
                            } else {
                                manager.speak("Modo Sol ativado automaticamente para alta visibilidade sob luz solar direta.")
                            }
                        }
                    }
                    delay(30_000) // Checa a cada meio minuto
                }
            }

            // High contrast is the inverse of night mode, so day mode always renders in high
            // contrast and night mode never does.
            DeliveryHighContrastTheme(
                highContrast = !isNightMode,
                darkTheme = isNightMode
            ) {
                // Remembered so the flow and its auth listener are not recreated on every
                // recomposition.
                val authStateFlow = androidx.compose.runtime.remember {
                    authStateFlow(Firebase.auth)
                }
                // Seeding with the current user lets an already signed-in rider go straight to the
                // cockpit on the first frame instead of briefly seeing AuthScreen.
                val currentUser by authStateFlow.collectAsStateWithLifecycle(initialValue = Firebase.auth.currentUser)

                val user = currentUser
                // onAuthSuccess is a no-op because the auth flow emitting a non-null user is what
                // switches this branch.
                if (user == null) {
                    // Sign-in screen; the auth state flow swaps the UI once sign-in completes
                    AuthScreen(
                        onAuthSuccess = {}
                    )
                } else {
                    val uid = user.uid
                    // Remembered per context and passed to signOutRider together with the
                    // composition's coroutine scope.
                    val credentialManager = remember(context) { CredentialManager.create(context) }
                    val scope = androidx.compose.runtime.rememberCoroutineScope()

                    // Remounts ViewModel keyed by UID so users never share state
                    androidx.compose.runtime.key(uid) {
                        val viewModelFactory = viewModelFactory {
                            initializer {
                                // checkNotNull throws if the creation extras lack the Application,
                                // which stops the ViewModel from being built without it.
                                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                                // The Firestore database is chosen by a string resource, so
                                // getInstance targets that named database rather than the default
                                // one.
                                val databaseId = app.getString(com.example.R.string.firestore_database_id)
                                val firestore = com.google.firebase.firestore.FirebaseFirestore.getInstance(databaseId)
                                RiderCloudViewModel(
                                    repository = RadarFirestoreRepository(firestore),
                                    currentUserId = uid
                                )
                            }
                        }
                        // Passing uid as the store key as well means a second account gets its own
                        // ViewModel instance from the activity's store instead of reusing the
                        // previous user's.
                        val cloudViewModel: RiderCloudViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
                            key = uid,
                            factory = viewModelFactory
                        )

                        // Primary App Cockpit
                        StartupDeliveryCockpitScreen(
                            voiceManager = manager,
                            onSosClick = {
                                EmergencySosManager.triggerSosImmediately(context)
                                android.widget.Toast.makeText(context, "🚨 SOS disparado com sua localização atual!", android.widget.Toast.LENGTH_LONG).show()
                            },
                            isNightMode = isNightMode,
                            onToggleNightMode = { 
                                val nextTheme = !isNightMode
                                isNightMode = nextTheme
                                ThemePreferencesManager.setNightMode(context, nextTheme)
                            },
                            cloudViewModel = cloudViewModel,
                            currentUserEmail = user.email,
                            onSignOut = {
                                com.example.signOutRider(credentialManager, scope)
                            },
                            onThemeModeChanged = { isNightMode = it }
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        currentIntentState.value = intent
    }

    override fun onResume() {
        super.onResume()
        // The foreground flag is true only between onResume and onPause.
        OverlayWindowManager.setHostAppInForeground(true)
        // Collapse the floating overlay HUD automatically if we return to full screen cockpit!
        OverlayWindowManager.getInstance(this).collapseIfExpanded()

        // --- RESUME SHAKE-TO-EMERGENCY SOS SENSOR LISTENER ---
        ShakeEmergencyManager.resume()
    }

    override fun onPause() {
        super.onPause()
        OverlayWindowManager.setHostAppInForeground(false)

        // --- PAUSE SHAKE-TO-EMERGENCY SOS SENSOR LISTENER ---
        ShakeEmergencyManager.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips shutdown if onCreate never assigned the manager.
        voiceManager?.shutdown()
        TextToSpeechManager.getInstance(this).shutdown()
        // Releases the shake manager set up in onCreate; it is paused in onPause before the
        // activity reaches this point.
        ShakeEmergencyManager.destroy()
    }
}
