/*
 * The alert sounds a rider can pick for arriving offers, each with a stable id kept in
 * "key_notification_sound_selection", a Portuguese title for the sounds card and the raw resource
 * it plays (0: none of its own). AUTO_DISTINCT lets CustomSoundPlayer pick per offer; fromId turns
 * a saved id back into a type.
 */
package com.example

enum class NotificationSoundType(val id: String, val title: String, val rawResId: Int) {
    AUTO_DISTINCT("auto_distinct", "Automático por oferta", 0),
    RADAR_CHIME("radar_chime", "Sino do Radar", R.raw.radar_offer_alert),
    URGENT_SONAR("urgent_sonar", "Sonar Urgente", R.raw.radar_urgent_alert),
    VIP_FANFARE("vip_fanfare", "Fanfarra VIP", R.raw.radar_vip_alert),
    TURBO_SPRINT("turbo_sprint", "Turbo Curta Distância", R.raw.radar_turbo_alert),
    TACTICAL_HORN("tactical_horn", "Buzina Tática", R.raw.radar_tactical_horn),
    SYSTEM_DEFAULT("system_default", "Padrão do Sistema", 0),
    SILENT("silent", "Silencioso (só vibrar)", 0);

    companion object {
        /** An unknown or missing id falls back to AUTO_DISTINCT. */
        fun fromId(id: String?): NotificationSoundType =
            entries.firstOrNull { it.id == id } ?: AUTO_DISTINCT
    }
}
