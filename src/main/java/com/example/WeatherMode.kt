/*
 * Two road-condition modes, each pairing a short label with a longer description text; no other
 * data or behavior is attached.
 */
package com.example

enum class WeatherMode(
    val label: String,
    val description: String
) {
    DRY(
        label = "Modo Seco",
        description = "Pista seca, tráfego urbano fluido/padrão e arrasto aerodinâmico nominal."
    ),
    RAIN(
        label = "Modo Chuva",
        description = "Pista molhada, tráfego pesado de chuva, frenagens frequentes e arrasto aerodinâmico elevado por capa de chuva."
    )
}
