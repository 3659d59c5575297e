/*
 * Stores whether the introductory onboarding tour has been completed, as one boolean in a private
 * SharedPreferences file. Each method opens that file from the given context, so callers need no
 * setup or call order.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences

/**
 * Utilitário para gerir a persistência dos dados do tour interativo introdutório de onboarding.
 */
object OnboardingPreferencesManager {
    private const val PREFS_NAME = "radar_onboarding_prefs"
    private const val KEY_COMPLETED = "has_completed_onboarding_tour"

    /**
     * Recupera o estado de conclusão atual.
     */
    fun hasCompletedOnboarding(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns false when the key is absent, so a fresh install or a reset reads as not
        // completed.
        return prefs.getBoolean(KEY_COMPLETED, false)
    }

    /**
     * Salva o status de conclusão e indicação de que o usuário já superou o tour introdutório.
     */
    fun setOnboardingCompleted(context: Context, completed: Boolean = true) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply updates the in-memory value at once for later reads and writes to disk in the
        // background, without reporting failure.
        prefs.edit().putBoolean(KEY_COMPLETED, completed).apply()
    }

    /**
     * Re-seta o progresso introdutório para ser rodado novamente.
     */
    fun resetOnboarding(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing the key instead of writing false lets the read fall back to its default of
        // false.
        prefs.edit().remove(KEY_COMPLETED).apply()
    }
}
