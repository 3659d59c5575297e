/*
 * Lists offer sort orders, each with a Portuguese display label.
 */
package com.example

enum class OfferSortOrder(val label: String) {
    RECOMMENDED("Sinergia IA"),
    HIGHEST_VALUE("Maior Valor"),
    SHORTEST_DISTANCE("Menor Distância"),
    BEST_PROFIT_KM("Maior R$/km")
}
