/*
 * Lists the kinds of ride and delivery work, each with display text, a badge color, a default
 * preparation time, and flags for heat-sensitive food and passenger transport. The companion maps
 * constants to string ids and back. It also stores a chosen set as comma-separated ids, where
 * blank or unmatched input falls back to every category.
 */
package com.example

/**
 * badgeColorHex is a 0xAARRGGBB Long with full alpha. Stored strings match on id, so renaming an
 * id drops that category from saved sets.
 */
enum class RideDeliveryCategory(
    val id: String,
    val label: String,
    val shortLabel: String,
    val emoji: String,
    val badgeColorHex: Long,
    val defaultPrepMinutes: Int,
    val isThermalSensitive: Boolean,
    val isPassengerTransport: Boolean,
    val description: String
) {
    FAST_FOOD(
        id = "fast_food",
        label = "Fast-Food & Lanches",
        shortLabel = "Fast-Food",
        emoji = "🍔",
        badgeColorHex = 0xFFFFB800L,
        defaultPrepMinutes = 3,
        isThermalSensitive = true,
        isPassengerTransport = false,
        description = "Balcão rápido (McDonald's, BK, Subway, Habib's) com alta compatibilidade de mesclagem."
    ),
    RESTAURANTE(
        id = "restaurante",
        label = "Restaurantes & Refeições",
        shortLabel = "Restaurante",
        emoji = "🍽️",
        badgeColorHex = 0xFFFF6B35L,
        defaultPrepMinutes = 7,
        isThermalSensitive = true,
        isPassengerTransport = false,
        description = "Pratos quentes e restaurantes tradicionais; exige proteção térmica na bag."
    ),
    FARMACIA(
        id = "farmacia",
        label = "Farmácia & Conveniência",
        shortLabel = "Farmácia",
        emoji = "💊",
        badgeColorHex = 0xFF10B981L,
        defaultPrepMinutes = 2,
        isThermalSensitive = false,
        isPassengerTransport = false,
        description = "Retirada expressa em balcão; pacote pequeno sem risco térmico."
    ),
    MERCADO(
        id = "mercado",
        label = "Mercado & Supermercado",
        shortLabel = "Mercado",
        emoji = "🛒",
        badgeColorHex = 0xFF38BDF8L,
        defaultPrepMinutes = 11,
        isThermalSensitive = false,
        isPassengerTransport = false,
        description = "Pedidos volumosos de mercado; evita combinar com comida quente no modo inteligente."
    ),
    ENCOMENDA_FRETE(
        id = "encomenda_frete",
        label = "Encomendas & Moto-Frete",
        shortLabel = "Encomenda",
        emoji = "📦",
        badgeColorHex = 0xFFA855F7L,
        defaultPrepMinutes = 2,
        isThermalSensitive = false,
        isPassengerTransport = false,
        description = "Pacotes secos, documentos, Uber Flash, 99 Entrega e Lalamove sem prazo térmico."
    ),
    PASSAGEIRO(
        id = "passageiro",
        label = "Corrida de Passageiro",
        shortLabel = "Passageiro",
        emoji = "🏍️",
        badgeColorHex = 0xFFEC4899L,
        defaultPrepMinutes = 1,
        isThermalSensitive = false,
        isPassengerTransport = true,
        description = "Transporte de passageiro (Uber Moto/X, 99Pop/Moto)."
    );

    companion object {
        fun fromId(id: String?): RideDeliveryCategory? {
            if (id.isNullOrBlank()) return null
            // The input is trimmed and case is ignored, so " Farmacia " finds FARMACIA; an unknown
            // id gives null.
            return entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) }
        }

        fun serializeSet(categories: Set<RideDeliveryCategory>): String {
            // Ids follow the set's iteration order, e.g. "farmacia,mercado"; an empty set gives an
            // empty string.
            return categories.joinToString(separator = ",") { it.id }
        }

        fun deserializeSet(raw: String?): Set<RideDeliveryCategory> {
            // Null or blank means all categories, so a saved empty set comes back as all six.
            if (raw.isNullOrBlank()) return entries.toSet()
            // fromId drops unknown or blank pieces, and the set removes duplicates.
            val parsed = raw.split(",")
                .mapNotNull { fromId(it) }
                .toSet()
            // If no piece matched, all categories are returned instead of an empty set.
            return if (parsed.isEmpty()) entries.toSet() else parsed
        }
    }
}
