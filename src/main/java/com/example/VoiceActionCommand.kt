/*
 * Lists every action that a recognized voice phrase can map to, as plain constants with no data
 * attached. Ordinals follow declaration order, so reordering entries changes their ordinal values.
 */
package com.example

enum class VoiceActionCommand {
    ACCEPT,
    DECLINE,

    // Comandos contextuais dirigidos a plataformas específicas e isoladas
    ACCEPT_IFOOD,
    DECLINE_IFOOD,
    ACCEPT_RAPPI,
    DECLINE_RAPPI,
    ACCEPT_UBER,
    DECLINE_UBER,
    ACCEPT_99,
    DECLINE_99,

    // Comandos de Cockpit / Condução Segura
    FOCUS_ON,
    FOCUS_OFF,
    RADAR_ON,
    RADAR_OFF,
    SEARCH_MERGED,
    READ_OFFER,
    READ_EARNINGS,
    OPEN_NAVIGATION,
    READ_HEALTH,
    HELP,

    // Comandos de Controle de Filtros e Presets
    FILTER_RAIN_PRESET,
    FILTER_SHORT_PRESET,
    FILTER_MAX_PROFIT_PRESET,
    FILTER_RESET,
    FILTER_ONLY_MERGED,
    FILTER_ONLY_JARVIS,
    FILTER_MIN_15,
    FILTER_MIN_20,
    FILTER_MIN_30,

    // Comandos de Aceite Automático e Fechamento
    AUTO_ACCEPT_ON,
    AUTO_ACCEPT_OFF,
    AUTO_ACCEPT_TOGGLE,
    OPEN_OFFERS_LIST,
    CLOSE_SCREEN
}
