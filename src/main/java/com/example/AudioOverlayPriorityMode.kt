/*
 * How an offer alert shares the phone's audio with music or navigation: DUCKING lowers the other
 * audio for a moment, EXCLUSIVE_ALARM pauses it and plays on the alarm stream, STANDARD_MIX plays
 * over it without asking for focus. The id is what CustomSoundPlayer stores; fromId reads it back.
 */
package com.example

enum class AudioOverlayPriorityMode(val id: String, val title: String) {
    DUCKING("ducking", "Atenuar outros áudios"),
    EXCLUSIVE_ALARM("exclusive_alarm", "Exclusivo (pausa a música)"),
    STANDARD_MIX("standard_mix", "Mistura simples");

    companion object {
        /** An unknown or missing id falls back to DUCKING. */
        fun fromId(id: String?): AudioOverlayPriorityMode =
            entries.firstOrNull { it.id == id } ?: DUCKING
    }
}
