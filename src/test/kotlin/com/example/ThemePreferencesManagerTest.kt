/*
 * Checks that resolveEffectiveNightMode turns each stored ThemeModePreference into a night or day
 * answer, with the mode and the schedule hours written through ThemePreferencesManager before
 * every question.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The day/night choice MainActivity makes from the stored theme mode. */
@RunWith(RobolectricTestRunner::class)
class ThemePreferencesManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes all three settings on every call, so each assertion depends only on what it stored
     * itself; the hours default to 0, the window that the first AUTO_SCHEDULE case expects to give
     * day.
     */
    private fun nightFor(mode: ThemeModePreference, systemDark: Boolean, start: Int = 0, end: Int = 0): Boolean {
        ThemePreferencesManager.setThemeMode(context, mode)
        ThemePreferencesManager.setNightStartHour(context, start)
        ThemePreferencesManager.setNightEndHour(context, end)
        return ThemePreferencesManager.resolveEffectiveNightMode(context, systemDark)
    }

    @Test
    fun storedModesDecideNight() {
        assertEquals(true, nightFor(ThemeModePreference.MANUAL_DARK, systemDark = false))
        assertEquals(false, nightFor(ThemeModePreference.MANUAL_LIGHT, systemDark = true))
        assertEquals(true, nightFor(ThemeModePreference.AUTO_SYSTEM, systemDark = true))
        // 0 to 0 is an empty window; the current hour to the next one holds now
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertEquals(false, nightFor(ThemeModePreference.AUTO_SCHEDULE, systemDark = true))
        // At hour 23 the end wraps to (23 + 1) % 24 = 0, so this case also expects a window that
        // crosses midnight to count as night.
        assertEquals(true, nightFor(ThemeModePreference.AUTO_SCHEDULE, systemDark = false, start = hour, end = (hour + 1) % 24))
        // With the hours left at 0, AUTO_INTELLIGENT is expected to follow systemDark in both
        // directions.
        assertEquals(true, nightFor(ThemeModePreference.AUTO_INTELLIGENT, systemDark = true))
        assertEquals(false, nightFor(ThemeModePreference.AUTO_INTELLIGENT, systemDark = false))
    }
}
