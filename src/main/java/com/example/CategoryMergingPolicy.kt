/*
 * Lists the three merge policies a user can pick, each with a stable id that fromId matches and
 * with Portuguese display texts. CategoryMergingRules branches on the enum value itself, not on
 * these strings.
 */
package com.example

enum class CategoryMergingPolicy(
    val id: String,
    val label: String,
    val shortLabel: String,
    val subtitle: String,
) {
    SMART_COMPATIBLE(
        id = "smart_compatible",
        label = "Mesclagem Inteligente",
        shortLabel = "Inteligente",
        subtitle = "Protege comida quente (veta Mercado/Passageiro misturados) e prioriza sinergias rápidas.",
    ),
    SAME_CATEGORY_ONLY(
        id = "same_category",
        label = "Mesma Categoria",
        shortLabel = "Mesma Cat.",
        subtitle = "Agrupa somente corridas da mesma categoria (ex: Fast-Food + Fast-Food).",
    ),
    ALL_CROSS_CATEGORY(
        id = "all_cross",
        label = "Turbo Livre (Misto)",
        shortLabel = "Misto Livre",
        subtitle = "Combina todas as categorias ativas aplicando pesos de prioridade.",
    ),
    ;

    companion object {
        /**
         * Ids are matched case-insensitively, and any id that matches nothing falls back to
         * SMART_COMPATIBLE instead of throwing. For example, "SAME_CATEGORY" yields
         * SAME_CATEGORY_ONLY, while "turbo" yields SMART_COMPATIBLE even though
         * ALL_CROSS_CATEGORY's label mentions it.
         */
        fun fromId(id: String): CategoryMergingPolicy {
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: SMART_COMPATIBLE
        }
    }
}
