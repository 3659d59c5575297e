/*
 * Decides whether two ride or delivery categories can be merged into one run under a given policy,
 * returning a CategoryMergeCompatibility with a verdict, multiplier, badge and reason. The checks
 * run as a fixed cascade: category filter, same-category enforcement, same-category bonuses,
 * passenger pairs, then cargo and food pairs. The first match returns. Every veto carries
 * multiplier 0.0, and accepted results range from 0.72 to 1.18.
 */
package com.example

object CategoryMergingRules {
    /**
     * Argument order matters only for which category is named as blocked and for the emoji order
     * in combined badges. Cross pairs are compared as sets, so FAST_FOOD with FARMACIA scores 1.12
     * either way round. allowedCategories defaults to every entry, which makes the filter check
     * pass.
     */
    fun evaluateCompatibility(
        primary: RideDeliveryCategory,
        secondary: RideDeliveryCategory,
        policy: CategoryMergingPolicy,
        allowedCategories: Set<RideDeliveryCategory> = RideDeliveryCategory.entries.toSet(),
    ): CategoryMergeCompatibility {
        // The filter runs before any policy rule, so a disabled category vetoes the pair even when
        // both sides are equal. If both categories are disabled, the reason names the primary one.
        if (!allowedCategories.contains(primary) || !allowedCategories.contains(secondary)) {
            val blockedCat = if (!allowedCategories.contains(primary)) primary.shortLabel else secondary.shortLabel
            return CategoryMergeCompatibility(
                isCompatible = false,
                scoreMultiplier = 0.0f,
                isCrossCategory = primary != secondary,
                badgeLabel = "Filtro Bloqueado",
                reason = "Categoria $blockedCat desativada nos filtros.",
            )
        }

        // Only cross pairs are rejected by SAME_CATEGORY_ONLY, so equal categories reach the
        // same-category table below under every policy.
        val isCross = primary != secondary

        // Enforce SAME_CATEGORY_ONLY
        if (policy == CategoryMergingPolicy.SAME_CATEGORY_ONLY && isCross) {
            return CategoryMergeCompatibility(
                isCompatible = false,
                scoreMultiplier = 0.0f,
                isCrossCategory = true,
                badgeLabel = "Mesma Cat. Exigida",
                reason = "Modo Mesma Categoria ativo: ${primary.shortLabel} e ${secondary.shortLabel} não combinam.",
            )
        }

        // --- Same Category Sprints ---
        if (!isCross) {
            // This when has no else, so it must cover every RideDeliveryCategory entry, and a new
            // entry needs a branch here. Same-category results ignore the policy: two MERCADO
            // orders score 0.92 under all three policies.
            return when (primary) {
                RideDeliveryCategory.FAST_FOOD -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.10f,
                    isCrossCategory = false,
                    badgeLabel = "🍔 Duplo Fast-Food",
                    reason = "Lanches de preparo rápido e alta rotatividade na bag.",
                )
                RideDeliveryCategory.RESTAURANTE -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.04f,
                    isCrossCategory = false,
                    badgeLabel = "🍽️ Dupla Refeição",
                    reason = "Mesma categoria gastronômica; validar espera de cozinha.",
                )
                RideDeliveryCategory.MERCADO -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 0.92f,
                    isCrossCategory = false,
                    badgeLabel = "🛒 Duplo Mercado",
                    reason = "Atenção ao volume na bag ao transportar dois mercados.",
                )
                RideDeliveryCategory.ENCOMENDA_FRETE -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.18f,
                    isCrossCategory = false,
                    badgeLabel = "📦 Dupla Carga Seca",
                    reason = "Duas encomendas secas no mesmo corredor sem risco térmico.",
                )
                RideDeliveryCategory.FARMACIA -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.15f,
                    isCrossCategory = false,
                    badgeLabel = "💊 Balcão Expresso",
                    reason = "Duas retiradas leves em farmácia com espera mínima.",
                )
                RideDeliveryCategory.PASSAGEIRO -> CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.05f,
                    isCrossCategory = false,
                    badgeLabel = "🏍️ Encadeamento",
                    reason = "Corridas de passageiro em sequência no mesmo eixo.",
                )
            }
        }

        // --- Cross Category Synergies ---
        val pair = setOf(primary, secondary)

        // Reaching this point means the categories differ and the policy is SMART_COMPATIBLE or
        // ALL_CROSS_CATEGORY, because SAME_CATEGORY_ONLY already returned for every cross pair.
        // Passenger checks come before the cargo table, so a pair with a passenger side never
        // reaches that table.
        if (primary.isPassengerTransport || secondary.isPassengerTransport) {
            // If both sides report passenger transport, primary counts as the passenger and
            // secondary as the cargo.
            val cargoCategory = if (primary.isPassengerTransport) secondary else primary
            val isDrySmallCargo = cargoCategory == RideDeliveryCategory.ENCOMENDA_FRETE || cargoCategory == RideDeliveryCategory.FARMACIA

            // Under SMART_COMPATIBLE, ENCOMENDA_FRETE scores 1.12 and FARMACIA 1.07. Both are
            // flagged as conditional chains.
            if (policy == CategoryMergingPolicy.SMART_COMPATIBLE && isDrySmallCargo) {
                // Smart Synergies: pacotes secos and farmacia are merged into rides as conditional chains in smart mode
                val mult = if (cargoCategory == RideDeliveryCategory.ENCOMENDA_FRETE) 1.12f else 1.07f
                // The badge starts with the cargo's emoji, and the reason lowercases its
                // shortLabel so it reads naturally mid-sentence.
                return CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = mult,
                    isCrossCategory = true,
                    badgeLabel = "${cargoCategory.emoji}➔🏍️ Híbrido Inteligente",
                    reason = "Coleta ${cargoCategory.shortLabel.lowercase()} no baú/porta-malas ou entrega antes do embarque sem parar com o passageiro.",
                    isConditionalChain = true,
                )
            }

            if (policy == CategoryMergingPolicy.SMART_COMPATIBLE) {
                // Veto merge between passengers and any other cargo in smart mode
                return CategoryMergeCompatibility(
                    isCompatible = false,
                    scoreMultiplier = 0.0f,
                    isCrossCategory = true,
                    badgeLabel = "Veto Passageiro",
                    reason = "Modo Inteligente evita misturar passageiro com ${cargoCategory.shortLabel.lowercase()} (risco térmico, odor ou volume).",
                )
            }

            // ALL_CROSS_CATEGORY is allowed to mix them as a conditional chain
            val multiplier = if (isDrySmallCargo) 1.05f else 0.72f
            // Under ALL_CROSS_CATEGORY every passenger pair is accepted. Dry cargo scores 1.05,
            // while any other cargo, for example MERCADO, drops to 0.72, the lowest accepted
            // multiplier.
            val badge = if (isDrySmallCargo) "${cargoCategory.emoji}➔🏍️ Encadeamento Livre"
                        else "⚠️ Misto Passageiro"
            val reason = if (isDrySmallCargo) "Pacote seco/farmácia encadeado com passageiro em Modo Livre."
                         else "Combinação mista em Modo Livre; verifique espaço no baú/garupa."
            // isConditionalChain is true here for both dry and mixed cargo, whereas the
            // SMART_COMPATIBLE veto above keeps the default false.
            return CategoryMergeCompatibility(
                isCompatible = true,
                scoreMultiplier = multiplier,
                isCrossCategory = true,
                badgeLabel = badge,
                reason = reason,
                isConditionalChain = true,
            )
        }

        // Logistics and Culinary Synergies
        return when {
            // This test comes first among the cargo pairs, so a MERCADO pair with a
            // thermal-sensitive side never falls through to the MERCADO pairings further down.
            // Both sides are tested, so the outcome depends only on whether either category
            // reports thermal sensitivity.
            pair.contains(RideDeliveryCategory.MERCADO) &&
            (primary.isThermalSensitive || secondary.isThermalSensitive) -> {
                // The else branch can only mean ALL_CROSS_CATEGORY at this point, and it accepts
                // the pair at a reduced 0.78.
                if (policy == CategoryMergingPolicy.SMART_COMPATIBLE) {
                    CategoryMergeCompatibility(
                        isCompatible = false,
                        scoreMultiplier = 0.0f,
                        isCrossCategory = true,
                        badgeLabel = "Veto Térmico/Volume",
                        reason = "Mercado volumoso pode atrasar e esfriar comida quente.",
                    )
                } else {
                    CategoryMergeCompatibility(
                        isCompatible = true,
                        scoreMultiplier = 0.78f,
                        isCrossCategory = true,
                        badgeLabel = "⚠️ Misto Mercado+Comida",
                        reason = "Priorize coletar o mercado antes ou entregar a comida primeiro.",
                    )
                }
            }
            // Set equality ignores order, so a RESTAURANTE primary with a FAST_FOOD secondary also
            // matches and scores 1.08.
            pair == setOf(RideDeliveryCategory.FAST_FOOD, RideDeliveryCategory.RESTAURANTE) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.08f,
                    isCrossCategory = true,
                    badgeLabel = "🍔+🍽️ Combo Gastro",
                    reason = "Fast-Food agiliza o percurso junto ao restaurante no mesmo eixo.",
                )
            }
            // At 1.16, this is the highest multiplier any cross-category pair can get.
            pair == setOf(RideDeliveryCategory.FARMACIA, RideDeliveryCategory.ENCOMENDA_FRETE) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.16f,
                    isCrossCategory = true,
                    badgeLabel = "💊+📦 Express Zero-Risco",
                    reason = "Farmácia e encomenda seca: sem espera de cozinha e zero perda térmica.",
                )
            }
            pair == setOf(RideDeliveryCategory.FAST_FOOD, RideDeliveryCategory.FARMACIA) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.12f,
                    isCrossCategory = true,
                    badgeLabel = "🍔+💊 Sinergia Rápida",
                    reason = "Sacola leve de farmácia complementa fast-food sem atrasar.",
                )
            }
            pair == setOf(RideDeliveryCategory.RESTAURANTE, RideDeliveryCategory.FARMACIA) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.08f,
                    isCrossCategory = true,
                    badgeLabel = "🍽️+💊 Complemento Leve",
                    reason = "Farmácia rápida no caminho da entrega da refeição.",
                )
            }
            // Two pairs share one result. The badge puts primary's emoji before secondary's, so
            // swapping MERCADO and FARMACIA flips the emoji order but keeps the 1.05 score.
            pair == setOf(RideDeliveryCategory.MERCADO, RideDeliveryCategory.ENCOMENDA_FRETE) ||
            pair == setOf(RideDeliveryCategory.MERCADO, RideDeliveryCategory.FARMACIA) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.05f,
                    isCrossCategory = true,
                    badgeLabel = "${primary.emoji}+${secondary.emoji} Carga Mista",
                    reason = "Itens não perecíveis compatíveis em transporte conjunto.",
                )
            }
            // This catches ENCOMENDA_FRETE with any partner not matched above. It must stay after
            // the FARMACIA and MERCADO pairings, otherwise those pairs would score 1.04 instead of
            // 1.16 and 1.05.
            pair.contains(RideDeliveryCategory.ENCOMENDA_FRETE) -> {
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.04f,
                    isCrossCategory = true,
                    badgeLabel = "${primary.emoji}+${secondary.emoji} Frete + Comida",
                    reason = "Encomenda seca encaixada na rota sem tempo de preparo.",
                )
            }
            else -> {
                // Default generic checks
                CategoryMergeCompatibility(
                    isCompatible = true,
                    scoreMultiplier = 1.0f,
                    isCrossCategory = true,
                    badgeLabel = "${primary.emoji}+${secondary.emoji} Multi-Cat.",
                    reason = "Categorias compatíveis no mesmo corredor geográfico.",
                )
            }
        }
    }
}
