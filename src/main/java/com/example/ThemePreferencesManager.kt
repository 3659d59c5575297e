/*
 * Stores the theme settings in one private SharedPreferences file and decides from them whether
 * the night look applies right now. Every getter and setter opens that same file by name and
 * writes with apply(), so all methods share one set of keys. The setters clamp hours to 0..23, but
 * isNightTimeNow does not. resolveEffectiveNightMode reads the saved mode and hours, checks them
 * against the device clock, and picks a result per mode. getThemeStatusDescription repeats those
 * reads to choose matching text, and no call order is needed because every getter has a default
 * for a missing key.
 */
package com.example

import android.content.Context
import android.content.res.Configuration
import java.util.Calendar
import kotlin.ranges.coerceIn

object ThemePreferencesManager {
    /**
     * All keys below live in this one file, so renaming the file or any key leaves earlier choices
     * unread and the getters fall back to their defaults.
     */
    private const val PREFS_NAME = "radar_theme_preferences"
    private const val KEY_THEME_MODE = "radar_theme_mode_preference"
    private const val KEY_NIGHT_START_HOUR = "radar_night_start_hour"
    private const val KEY_NIGHT_END_HOUR = "radar_night_end_hour"
    private const val KEY_EYE_FATIGUE_ENABLED = "radar_eye_fatigue_reduction_enabled"
    private const val KEY_NIGHT_MODE = "radar_night_mode_active"

    /**
     * Retrieve the saved preference mode.
     * Defaults to AUTO_INTELLIGENT if not set.
     */
    fun getThemeMode(context: Context): ThemeModePreference {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields AUTO_INTELLIGENT's id, so a fresh install resolves through fromId
        // to that mode, while a stored id is passed on unchanged.
        val saved = prefs.getString(KEY_THEME_MODE, ThemeModePreference.AUTO_INTELLIGENT.id)
        return ThemeModePreference.fromId(saved)
    }

    /**
     * Save user preference for how the theme changes.
     */
    fun setThemeMode(context: Context, mode: ThemeModePreference) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getThemeMode call right after already sees the new id.
        prefs.edit().putString(KEY_THEME_MODE, mode.id).apply()
    }

    /**
     * Get the hour when night mode starts (24h, 0..23).
     * Default: 18 (6:00 PM / 18h)
     */
    fun getNightStartHour(context: Context): Int {
        // Returns the stored value as is, and values written through setNightStartHour are always
        // in 0..23.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_NIGHT_START_HOUR, 18)
    }

    /**
     * Set the start hour (e.g. 20) when Night Mode triggers.
     */
    fun setNightStartHour(context: Context, hour: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // coerceIn clamps rather than rejects, so 24 is stored as 23 and -3 as 0.
        prefs.edit().putInt(KEY_NIGHT_START_HOUR, hour.coerceIn(0, 23)).apply()
    }

    /**
     * Get hour when night mode stops (24h, 0..23).
     * Default: 6 (6:00 AM / 6h)
     */
    fun getNightEndHour(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_NIGHT_END_HOUR, 6)
    }

    /**
     * Set the end hour (e.g. 5) when Night Mode stops.
     */
    fun setNightEndHour(context: Context, hour: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Clamped the same way as the start hour; an end hour smaller than the start hour is
        // allowed and means the night crosses midnight.
        prefs.edit().putInt(KEY_NIGHT_END_HOUR, hour.coerceIn(0, 23)).apply()
    }

    /**
     * Get whether eye fatigue protection is active.
     * Defaults to true.
     */
    fun isEyeFatigueProtectionEnabled(context: Context): Boolean {
        // With nothing stored this reports true, so the protection counts as on until it is
        // explicitly turned off.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_EYE_FATIGUE_ENABLED, true)
    }

    /**
     * Enable/disable eye fatigue protection.
     */
    fun setEyeFatigueProtectionEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_EYE_FATIGUE_ENABLED, enabled).apply()
    }

    /**
     * Check whether the current device time is within night period [start, end).
     */
    fun isNightTimeNow(startHour: Int = 18, endHour: Int = 6): Boolean {
        // Reads the local device clock; the default 18 and 6 match the getters' defaults but
        // ignore stored values, so callers must pass the saved hours to respect them.
        val cal = Calendar.getInstance()
        val currentHour = cal.get(Calendar.HOUR_OF_DAY)
        val currentMinute = cal.get(Calendar.MINUTE)
        // Minutes since midnight let the current time keep its minutes against whole-hour bounds,
        // so 05:59 becomes 359, just under an end of 6 × 60 = 360.
        val currentTimeMinutes = currentHour * 60 + currentMinute
        
        val startMinutes = startHour * 60
        // Bounds are whole hours, so night starts exactly at start:00 and stops at end:00, and
        // equal start and end take the else branch with an empty range, always giving false; with
        // 18 and 6, 23:15 (1395 ≥ 1080) and 05:59 (359 < 360) are night, 12:00 (720) is not.
        val endMinutes = endHour * 60
        
        // Handle overnight cross (e.g. Start 18:00, End 06:00 next day)
        return if (startMinutes > endMinutes) {
            // Night period crosses midnight
            currentTimeMinutes >= startMinutes || currentTimeMinutes < endMinutes
        } else {
            // Normal period (e.g. Start 02:00, End 05:00)
            currentTimeMinutes in startMinutes until endMinutes
        }
    }

    /**
     * Calculates if night mode is currently active, taking into account:
     * 1. Manual override (Manual Dark/Light)
     * 2. Night schedule
     * 3. System Dark Mode preference
     */
    fun resolveEffectiveNightMode(context: Context, isSystemDark: Boolean): Boolean {
        // Mode, hours and the schedule check are all read before branching, so the clock is
        // consulted even when a manual mode makes it irrelevant.
        val mode = getThemeMode(context)
        val startHour = getNightStartHour(context)
        val endHour = getNightEndHour(context)
        val isNightBySchedule = isNightTimeNow(startHour, endHour)

        // The when has no else, so it compiles only while these five cases cover
        // ThemeModePreference, and a new value needs branches here and in
        // getThemeStatusDescription.
        return when (mode) {
            ThemeModePreference.MANUAL_DARK -> true
            ThemeModePreference.MANUAL_LIGHT -> false
            ThemeModePreference.AUTO_SYSTEM -> isSystemDark
            ThemeModePreference.AUTO_SCHEDULE -> isNightBySchedule
            // Either source is enough: with an 18–6 window, 22:00 under a light system theme gives
            // true, 14:00 under a dark one gives true, and only both false gives false.
            ThemeModePreference.AUTO_INTELLIGENT -> isNightBySchedule || isSystemDark
        }
    }

    /**
     * Builds a user-facing description of the current theme state.
     */
    fun getThemeStatusDescription(context: Context, isSystemDark: Boolean): String {
        val mode = getThemeMode(context)
        // isEffectiveNight decides day or night text, while the separate isNightBySchedule read
        // below is used only to name what triggered the night state.
        val isEffectiveNight = resolveEffectiveNightMode(context, isSystemDark)
        val startHour = getNightStartHour(context)
        val endHour = getNightEndHour(context)
        val isNightBySchedule = isNightTimeNow(startHour, endHour)
        
        return when (mode) {
            // Manual modes return fixed text whatever the clock or system theme says.
            ThemeModePreference.MANUAL_DARK -> "🌙 Cockpit Noturno Fixo: Modo escuro OLED forçado permanentemente."
            ThemeModePreference.MANUAL_LIGHT -> "☀️ Modo Sol Fixo: Modo claro de alta claridade forçado permanentemente."
            ThemeModePreference.AUTO_SYSTEM -> {
                if (isEffectiveNight) "🌙 Cockpit Noturno Ativo: Sincronizado com o tema escuro do Android."
                else "☀️ Modo Sol Ativo: Sincronizado com o tema claro do Android."
            }
            ThemeModePreference.AUTO_SCHEDULE -> {
                if (isEffectiveNight) "🌙 Cockpit Noturno Ativo: Turno noturno programado (${startHour}:00 às ${"%02d".format(endHour)}:00)."
                else "☀️ Modo Sol Ativo: Fora do turno noturno (${startHour}:00 às ${"%02d".format(endHour)}:00)."
            }
            ThemeModePreference.AUTO_INTELLIGENT -> {
                if (isEffectiveNight) {
                    // When schedule and system theme both report night, the schedule is named
                    // because it is tested first, and the system label shows only when the
                    // schedule says day.
                    val trigger = if (isNightBySchedule) "Horário Noturno (${startHour}:00 às ${"%02d".format(endHour)}:00)" else "Sistema Android"
                    "🌙 Cockpit Noturno Ativo: Detectado via $trigger. Zero reflexo na viseira e anti-fadiga ocular."
                } else {
                    "☀️ Modo Sol Ativo: Período diurno detectado. Alto contraste WCAG AAA para luz solar direta."
                }
            }
        }
    }

    // ── Simple on/off night mode helpers ─────────────

    fun isNightMode(context: Context): Boolean {
        // The device theme comes from the context's night ui mode, as isSystemInDarkTheme reads it.
        val isSystemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return resolveEffectiveNightMode(context, isSystemDark)
    }

    fun setNightMode(context: Context, isNight: Boolean) {
        // A manual mode makes resolveEffectiveNightMode ignore clock and system theme until
        // setThemeMode picks another mode.
        setThemeMode(context, if (isNight) ThemeModePreference.MANUAL_DARK else ThemeModePreference.MANUAL_LIGHT)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_NIGHT_MODE, isNight).apply()
    }
}
