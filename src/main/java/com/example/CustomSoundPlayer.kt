/*
 * Plays short alert sounds for radar offers and stores the sound settings used to pick and mix
 * them. playOfferSound first calls resolveSoundForOffer to choose a sound type and raw resource.
 * It then asks for audio focus in the saved overlay mode, swaps in a new MediaPlayer and starts
 * it. The completion callback, the error callback and a 3.5-second watchdog each release the
 * player and the focus through a cleanup method. previewSound follows the same path for a sound
 * type picked directly, and both share one active player, one focus request and one watchdog job.
 */
package com.example

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All state lives in this process-wide singleton, so only one alert or preview plays at a time,
 * and a new call replaces whatever is playing.
 */
object CustomSoundPlayer {

    private const val TAG = "CustomSoundPlayer"
    /**
     * These keys, and the sound-selection key read in resolveSoundForOffer, all live in the
     * "radar_notification_prefs" private preferences file.
     */
    const val KEY_DISTINCT_OFFER_SOUNDS_ENABLED = "key_distinct_offer_sounds_enabled"
    const val KEY_AUDIO_OVERLAY_MODE = "key_audio_overlay_priority_mode"
    const val KEY_AUDIO_VOLUME_BOOST = "key_audio_volume_boost"
    const val KEY_NOTIFICATION_SOUND_SELECTION = "key_notification_sound_selection"

    /**
     * The watchdog coroutines run on the main dispatcher, so their delays resume on the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds the one pending timeout; each new play or preview cancels it before starting another.
     */
    private var focusWatchdogJob: Job? = null
    /**
     * Cleanup methods compare this field against their own player by identity, so a callback from
     * an old player never clears a newer one.
     */
    var activeMediaPlayer: MediaPlayer? = null
    /**
     * Kept so that, on Android O and later, releaseAudioFocus abandons the same request object
     * that was granted.
     */
    private var activeFocusRequest: AudioFocusRequest? = null

    /**
     * Falls back to DUCKING when no mode has been saved yet.
     */
    fun getAudioOverlayMode(context: Context): AudioOverlayPriorityMode {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        val modeId = prefs.getString(KEY_AUDIO_OVERLAY_MODE, AudioOverlayPriorityMode.DUCKING.id)
        return AudioOverlayPriorityMode.fromId(modeId)
    }

    fun setAudioOverlayMode(context: Context, mode: AudioOverlayPriorityMode) {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_AUDIO_OVERLAY_MODE, mode.id).apply()
    }

    /**
     * Defaults to enabled when the key has never been written.
     */
    fun isDistinctSoundsEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_DISTINCT_OFFER_SOUNDS_ENABLED, true)
    }

    fun setDistinctSoundsEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_DISTINCT_OFFER_SOUNDS_ENABLED, enabled).apply()
    }

    /**
     * Defaults to enabled, which gives full 1.0 playback volume in playOfferSound.
     */
    fun isVolumeBoostEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_AUDIO_VOLUME_BOOST, true)
    }

    fun setVolumeBoostEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_AUDIO_VOLUME_BOOST, enabled).apply()
    }

    /**
     * The sound the rider picked on the sounds card; AUTO_DISTINCT when nothing was picked.
     */
    fun getSelectedSound(context: Context): NotificationSoundType {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        return NotificationSoundType.fromId(prefs.getString(KEY_NOTIFICATION_SOUND_SELECTION, NotificationSoundType.AUTO_DISTINCT.id))
    }

    fun setSelectedSound(context: Context, type: NotificationSoundType) {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_NOTIFICATION_SOUND_SELECTION, type.id).apply()
    }

    /**
     * Returns the chosen sound type and its raw resource id. A resource id of 0 means nothing
     * should be played.
     */
    fun resolveSoundForOffer(
        context: Context,
        offer: RadarOffer?,
        isUrgent: Boolean = false,
        forcedType: NotificationSoundType? = null
    ): Pair<NotificationSoundType, Int> {
        val prefs = context.getSharedPreferences("radar_notification_prefs", Context.MODE_PRIVATE)
        
        // A forcedType bypasses the saved preference completely. An unset preference is treated as
        // AUTO_DISTINCT.
        val savedType = forcedType ?: NotificationSoundType.fromId(
            prefs.getString(KEY_NOTIFICATION_SOUND_SELECTION, NotificationSoundType.AUTO_DISTINCT.id)
        )

        // In automatic mode the sound is picked from the offer's value, gain, distance and the
        // current speed; with distinct sounds switched off every offer gets the standard alert.
        val resolvedType = if (savedType == NotificationSoundType.AUTO_DISTINCT && isDistinctSoundsEnabled(context)) {
            // The checks run in order and the first match wins. For example, an offer with value
            // 40 and gainPerKm 5 gets VIP_FANFARE, because the value test comes before the gain
            // test. An offer with value 10, gain 1, distance 5 and speed 10 km/h falls through to
            // TACTICAL_HORN.
            if (offer == null && isUrgent) {
                NotificationSoundType.URGENT_SONAR
            } else if (offer == null) {
                NotificationSoundType.RADAR_CHIME
            } else if (offer.value >= 32.0) {
                NotificationSoundType.VIP_FANFARE
            } else if (offer.gainPerKm >= 3.8 || isUrgent) {
                NotificationSoundType.URGENT_SONAR
            } else if (offer.distanceKm <= 3.2) {
                NotificationSoundType.TURBO_SPRINT
            } else {
                // Speed is read from the shared location state at the moment of the call, not from
                // the offer.
                val speedKmh = LocationService.globalLocationState.value.currentSpeedKmh
                if (speedKmh > 7.0) NotificationSoundType.TACTICAL_HORN else NotificationSoundType.RADAR_CHIME
            }
        } else {
            // Outside automatic mode, urgency only upgrades a RADAR_CHIME choice; every other
            // saved type plays as chosen.
            if (isUrgent && savedType == NotificationSoundType.RADAR_CHIME) {
                NotificationSoundType.URGENT_SONAR
            } else {
                savedType
            }
        }

        // SILENT maps to 0, which playOfferSound treats as vibrate-only. A type without its own
        // rawResId falls back to the standard offer alert.
        var resId = when (resolvedType) {
            NotificationSoundType.SILENT -> 0
            NotificationSoundType.SYSTEM_DEFAULT -> if (isUrgent) R.raw.radar_urgent_alert else R.raw.radar_offer_alert
            else -> if (resolvedType.rawResId != 0) resolvedType.rawResId else R.raw.radar_offer_alert
        }

        return Pair(resolvedType, resId)
    }

    /**
     * Returns true without contacting the system in STANDARD_MIX mode. Returns false when the
     * AudioManager is unavailable, focus is denied, or the request throws.
     */
    private fun requestAudioFocus(context: Context, mode: AudioOverlayPriorityMode): Boolean {
        if (mode == AudioOverlayPriorityMode.STANDARD_MIX) return true

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false

        // EXCLUSIVE_ALARM asks other apps to pause for a moment. The other modes only ask them to
        // lower their volume.
        val focusGain = when (mode) {
            AudioOverlayPriorityMode.EXCLUSIVE_ALARM -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            AudioOverlayPriorityMode.DUCKING, AudioOverlayPriorityMode.STANDARD_MIX -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        }

        // The usage chosen here matches the player attributes built in playOfferSound and
        // previewSound for the same mode.
        @Suppress("DEPRECATION")
        val usage = if (mode == AudioOverlayPriorityMode.EXCLUSIVE_ALARM) {
            AudioAttributes.USAGE_ALARM
        } else {
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
        }

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(usage)
            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .build()

        // The focus-change listener only logs events, so losing focus mid-sound does not stop
        // playback.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(focusGain)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener { focusChange ->
                        Log.d(TAG, "Audio focus change event: $focusChange")
                    }
                    .build()
                // The request is stored before it is sent, so releaseAudioFocus can abandon it
                // even if it was not granted; one still held by an earlier alert is abandoned first.
                activeFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                activeFocusRequest = request
                val result = audioManager.requestAudioFocus(request)
                Log.d(TAG, "AudioFocus O+ solicitado ($mode): ${result}")
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                // Before Android O, focus is requested per stream, with the alarm stream for
                // exclusive mode and the notification stream otherwise.
                @Suppress("DEPRECATION")
                val legacyStream = if (mode == AudioOverlayPriorityMode.EXCLUSIVE_ALARM) AudioManager.STREAM_ALARM else AudioManager.STREAM_NOTIFICATION
                @Suppress("DEPRECATION")
                val result = audioManager.requestAudioFocus(null, legacyStream, focusGain)
                Log.d(TAG, "AudioFocus legado solicitado ($mode): $result")
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao solicitar foco de áudio: ${e.message}")
            false
        }
    }

    /**
     * Exceptions are only logged, so callers can use this freely in cleanup paths. On Android O
     * and later it does nothing when no request is stored.
     */
    fun releaseAudioFocus(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = activeFocusRequest
                if (req != null) {
                    audioManager.abandonAudioFocusRequest(req)
                    Log.d(TAG, "AudioFocus liberado com sucesso (Android O+).")
                }
                activeFocusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(null)
                Log.d(TAG, "AudioFocus legado liberado.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao liberar AudioFocus: ${e.message}")
        }
    }

    /**
     * Any sound still playing is stopped and replaced, not queued.
     */
    fun playOfferSound(
        context: Context,
        offer: RadarOffer? = null,
        isUrgent: Boolean = false,
        forcedType: NotificationSoundType? = null
    ) {
        val (resolvedType, soundRes) = resolveSoundForOffer(context, offer, isUrgent, forcedType)
        // The silent path returns before any focus is requested, so no other audio is ducked.
        if (resolvedType == NotificationSoundType.SILENT || soundRes == 0) {
            HapticFeedbackHelper.vibrateHighPriorityOffer(context)
            return
        }

        val overlayMode = getAudioOverlayMode(context)
        // The focus result is not used, so playback goes ahead even when focus is denied.
        requestAudioFocus(context, overlayMode)

        // Cancelling the old timeout stops it from cleaning up after a player it no longer guards.
        focusWatchdogJob?.cancel()
        try {
            activeMediaPlayer?.apply {
                try {
                    if (isPlaying) stop()
                    release()
                } catch (e: Exception) { }
            }
        } catch (e: Exception) { }

        try {
            val mediaPlayer = MediaPlayer()
            activeMediaPlayer = mediaPlayer

            @Suppress("DEPRECATION")
            val playerUsage = if (overlayMode == AudioOverlayPriorityMode.EXCLUSIVE_ALARM) {
                AudioAttributes.USAGE_ALARM
            } else {
                AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
            }

            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(playerUsage)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build()
            )

            // The resource is addressed by its numeric id through an android.resource URI for this
            // package.
            val uri = Uri.parse("android.resource://${context.packageName}/$soundRes")
            mediaPlayer.setDataSource(context, uri)
            // prepare() is synchronous, so it blocks the calling thread until the resource is
            // ready.
            mediaPlayer.prepare()
            
            // With the boost turned off, both channels play at 0.85 of the stream volume.
            val volumeMultiplier = if (isVolumeBoostEnabled(context)) 1.0f else 0.85f
            mediaPlayer.setVolume(volumeMultiplier, volumeMultiplier)

            mediaPlayer.setOnCompletionListener {
                Log.d(TAG, "Som concluído. Restaurando áudio de fundo...")
                playOfferSoundCleanup(mediaPlayer, context)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Erro no MediaPlayer ($what, $extra). Liberando foco...")
                playOfferSoundCleanup(mediaPlayer, context)
                true
            }

            mediaPlayer.start()
            Log.d(TAG, "Som de alerta reproduzido com sucesso: ${resolvedType.title} (Res: $soundRes, Modo: ${overlayMode.title})")
            
            // Safety net: release the player and audio focus if no completion callback arrives in time
            focusWatchdogJob = scope.launch {
                delay(3500)
                // Sounds shorter than 3500 ms complete first and set activeMediaPlayer to null, so
                // this check skips them. A longer sound is cut off here by the release.
                if (activeMediaPlayer == mediaPlayer) {
                    playOfferSoundCleanup(mediaPlayer, context)
                }
            }
        } catch (e: Exception) {
            // Any setup failure gives up the focus that was requested above.
            Log.e(TAG, "Falha ao reproduzir som de oferta: ${e.message}")
            releaseAudioFocus(context)
        }
    }

    /**
     * The player is always released and the focus always abandoned. The shared field is cleared
     * only if it still points to this player.
     */
    private fun playOfferSoundCleanup(mediaPlayer: MediaPlayer, context: Context) {
        try {
            mediaPlayer.release()
        } catch (e: Exception) { }
        if (activeMediaPlayer == mediaPlayer) {
            activeMediaPlayer = null
        }
        releaseAudioFocus(context)
    }

    /**
     * With simulateDucking set to false, the mode becomes STANDARD_MIX, so no focus is requested
     * and other audio keeps playing unchanged.
     */
    fun previewSound(context: Context, soundType: NotificationSoundType, simulateDucking: Boolean = true) {
        if (soundType == NotificationSoundType.SILENT) {
            HapticFeedbackHelper.vibrateHighPriorityOffer(context)
            return
        }
        
        val overlayMode = if (simulateDucking) getAudioOverlayMode(context) else AudioOverlayPriorityMode.STANDARD_MIX
        // AUTO_DISTINCT has no sound of its own, so its preview plays the urgent alert.
        val resId = when (soundType) {
            NotificationSoundType.AUTO_DISTINCT -> R.raw.radar_urgent_alert
            else -> if (soundType.rawResId != 0) soundType.rawResId else R.raw.radar_offer_alert
        }
        
        requestAudioFocus(context, overlayMode)

        try {
            focusWatchdogJob?.cancel()
            // The previous player is released without stop(), and its own watchdog was cancelled
            // just above.
            try {
                activeMediaPlayer?.release()
            } catch (e: Exception) { }
            val mediaPlayer = MediaPlayer()
            activeMediaPlayer = mediaPlayer
            
            @Suppress("DEPRECATION")
            val playerUsage = if (overlayMode != AudioOverlayPriorityMode.EXCLUSIVE_ALARM) {
                AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
            } else {
                AudioAttributes.USAGE_ALARM
            }

            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(playerUsage)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build()
            )
            val uri = Uri.parse("android.resource://${context.packageName}/$resId")
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepare()
            // Previews always play at full volume, whatever the boost setting.
            mediaPlayer.setVolume(1.0f, 1.0f)
            
            mediaPlayer.setOnCompletionListener {
                previewSoundCleanup(mediaPlayer, context)
            }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                previewSoundCleanup(mediaPlayer, context)
                true
            }
            
            mediaPlayer.start()
            // The vibration runs together with the sound, so a preview shows both outputs of an
            // alert.
            HapticFeedbackHelper.vibrateHighPriorityOffer(context)
            
            // Safety net: release the player and audio focus if no completion callback arrives in time
            focusWatchdogJob = scope.launch {
                delay(3500)
                if (activeMediaPlayer == mediaPlayer) {
                    previewSoundCleanup(mediaPlayer, context)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro na pré-escuta: ${e.message}")
            releaseAudioFocus(context)
        }
    }

    /**
     * Does the same as playOfferSoundCleanup: release the player, clear the shared field only if
     * it still matches, then release focus.
     */
    private fun previewSoundCleanup(mediaPlayer: MediaPlayer, context: Context) {
        try {
            mediaPlayer.release()
        } catch (e: Exception) { }
        if (activeMediaPlayer == mediaPlayer) {
            activeMediaPlayer = null
        }
        releaseAudioFocus(context)
    }
}
