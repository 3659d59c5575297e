/*
 * Defines the app's selectable theme modes, each with a stable id for lookup plus the title,
 * subtitle, description and icon a settings screen can show, and fromId turns a saved id back into
 * a mode.
 */
package com.example

/**
 * Modos de Tema disponíveis no aplicativo.
 */
enum class ThemeModePreference(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val icon: String
) {
    /**
     * Per its description, this mode combines the other two automatic rules: dark between 18:00
     * and 06:00, or whenever the system theme is dark.
     */
    AUTO_INTELLIGENT(
        id = "auto_intelligent",
        title = "Auto Inteligente",
        subtitle = "Horário (18h-06h) + Sistema",
        description = "Ativa o tema escuro automaticamente entre 18:00 e 06:00 OU quando o Android estiver em tema escuro.",
        icon = "⚡"
    ),
    AUTO_SCHEDULE(
        id = "auto_schedule",
        title = "Horário do Turno",
        subtitle = "Programado no Relógio",
        description = "Ativa o Modo Cockpit Noturno no período de entregas noturnas (padrão: 18:00 às 06:00).",
        icon = "⏰"
    ),
    AUTO_SYSTEM(
        id = "auto_system",
        title = "Seguir Sistema",
        subtitle = "Configuração do Android",
        description = "Sincroniza automaticamente com o modo claro ou escuro configurado no sistema operacional.",
        icon = "📱"
    ),
    MANUAL_DARK(
        id = "manual_dark",
        title = "Noturno Fixo",
        subtitle = "Preto OLED Anti-Reflexo",
        description = "Mantém a interface sempre no modo escuro para zero ofuscamento e máxima economia de bateria.",
        icon = "🌙"
    ),
    MANUAL_LIGHT(
        id = "manual_light",
        title = "Modo Sol Fixo",
        subtitle = "Alto Contraste WCAG AAA",
        description = "Mantém a interface sempre no modo ultra-claro para leitura sob luz solar direta.",
        icon = "\u2600\uFE0F"
    );

    companion object {
        /**
         * Ids match without regard to case, so "MANUAL_DARK" returns MANUAL_DARK, while null or
         * any id no entry has falls back to AUTO_INTELLIGENT rather than failing.
         */
        fun fromId(id: String?): ThemeModePreference {
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: AUTO_INTELLIGENT
        }
    }
}
