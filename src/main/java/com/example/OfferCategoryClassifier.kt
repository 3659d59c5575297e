package com.example

import java.util.Locale

/**
 * A stateless singleton: the keyword lists are fixed and read-only, so classify gives the same
 * result for the same inputs and can be called from any thread.
 */
object OfferCategoryClassifier {

    // " raia" keeps its leading space, so a word such as "praia" does not match it.
    private val PHARMACY_KEYWORDS = listOf(
        "drogasil", "droga raia", " raia", "pague menos", "drogaria", "farmacia", "farmácia",
        "panvel", "ultrafarma", "sao paulo drogaria", "bifarma", "farma", "oxxo", "conveniencia",
        "conveniência", "am/pm", "ampm", "select", "petz", "cobasi"
    )

    /**
     * Matching is by plain substring, so "%" in "dia%" is a literal character, not a wildcard.
     * Entries with a trailing space, such as "extra ", need a space after them, and the separators
     * in the combined text supply one.
     */
    private val MARKET_KEYWORDS = listOf(
        "supermercado", "mercado", "hipermercado", "atacad", "carrefour", "assaí", "assai",
        "pão de açúcar", "pao de acucar", "extra ", "dia%", "hortifruti", "sacolão", "sacolao",
        "oba ", "sams club", "sam's", "tenda ", "mambo", "st marche", "emporio", "empório",
        "açougue", "acougue", "bebidas express", "ze delivery", "zé delivery"
    )

    /**
     * Parcel words are tested before every other list, so broad entries like "caixa" or "frete"
     * take priority; "Pizzaria Caixa" classifies as ENCOMENDA_FRETE, not RESTAURANTE.
     */
    private val PARCEL_KEYWORDS = listOf(
        "lalamove", "uber flash", "flash", "99 entrega", "99entrega", "encomenda", "pacote", 
        "documento", "documentos", "moto-frete", "motofrete", "frete", "caixa", "bau", "baú", 
        "objeto", "malote", "courier", "envio", "loggi", "correios"
    )

    /**
     * Checked only after the parcel, pharmacy and market lists have all failed to match.
     */
    private val PASSENGER_KEYWORDS = listOf(
        "passageiro", "uberx", "uber x", "uber comfort", "uber moto", "99pop", "99 pop", 
        "99moto", "99 moto", "embarque", "embarcar", "viagem particular", "usuário aguardando", 
        "usuario aguardando", "corrida de passageiro"
    )

    /**
     * Tested before the restaurant list, so a text containing both "pizza" and "burger" yields
     * FAST_FOOD.
     */
    private val FAST_FOOD_KEYWORDS = listOf(
        "mcdonald", "mc donald", "burger king", "bk ", "subway", "habib", "bobs", "bob's",
        "popeyes", "kfc", "wendy", "bullguer", "madero", "burger", "hamburguer", "hambúrguer",
        "lanches", "lanche", "pastel", "hot dog", "cachorro quente", "taco bell", "giraffas",
        "esfiha", "fast food", "fast-food", "starbucks", "dunkin"
    )

    private val RESTAURANT_KEYWORDS = listOf(
        "restaurante", "pizzaria", "pizza", "churrascaria", "outback", "coco bambu", 
        "fogo de chão", "fogo de chao", "cantina", "parrilla", "sushi", "temakeria", "temaki",
        "japonês", "japones", "marmita", "marmitex", "prato feito", "bistrô", "bistro", 
        "spoleto", "ragazzo", "bacio", "sorveteria", "açaí", "acai", "padaria", "panificadora", 
        "dark kitchen"
    )

    /**
     * Classifies an offer by keywords found in its package name and texts.
     * @param packageName The source application package name
     * @param appName The app name
     * @param restaurantOrTitle The title or pickup name of the offer
     * @param pickupAddress The pickup address
     * @param extraContext Any extra text of the offer
     */
    fun classify(
        packageName: String = "",
        appName: String = "",
        restaurantOrTitle: String = "",
        pickupAddress: String = "",
        extraContext: String = ""
    ): RideDeliveryCategory {
        // Locale.ROOT keeps lowercasing independent of the device locale; the keyword lists are
        // already lowercase, so the later contains calls act case-insensitively.
        val pkg = packageName.lowercase(Locale.ROOT)
        // Fields are joined with spaces, so a multi-word keyword can match across two fields, for
        // example appName "droga" and title "raia". With all inputs empty the text is three
        // spaces, which matches no keyword.
        val combined = "$appName $restaurantOrTitle $pickupAddress $extraContext".lowercase(Locale.ROOT)

        // 1. Lalamove package is always a parcel delivery
        if (pkg.contains("lalamove")) {
            // The package test runs before any text test, so Lalamove offers are parcels whatever
            // their text says.
            return RideDeliveryCategory.ENCOMENDA_FRETE
        }

        // 2. Direct parcel keywords
        if (PARCEL_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.ENCOMENDA_FRETE
        }

        // 3. Pharmacy / Conv stores
        if (PHARMACY_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.FARMACIA
        }

        // 4. Market / Wholesalers
        if (MARKET_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.MERCADO
        }

        // 5. Passenger rides
        if (PASSENGER_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.PASSAGEIRO
        }

        // 6. Fast Food vs full restaurants
        if (FAST_FOOD_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.FAST_FOOD
        }
        if (RESTAURANT_KEYWORDS.any { combined.contains(it) }) {
            return RideDeliveryCategory.RESTAURANTE
        }

        // 7. Fallback defaults based on Package names if ambiguous
        if (pkg.contains("ubercab") && !combined.contains("eats") && !combined.contains("direct")) {
            // Uber rides unless the text mentions a pickup or delivery
            if (combined.contains("coleta") || combined.contains("retirada") || combined.contains("entrega")) {
                // These words reach this point only because no keyword list matched.
                return RideDeliveryCategory.ENCOMENDA_FRETE
            }
            return RideDeliveryCategory.PASSAGEIRO
        }

        // 99 rides unless the text points to food or delivery
        if (pkg.contains("taxis99") && !combined.contains("food") && !combined.contains("entrega")) {
            // If food or "entrega" appears, this branch is skipped and control goes on to the
            // "uber direct" test and then the default.
            return RideDeliveryCategory.PASSAGEIRO
        }

        // Reached for an ubercab package only when the text contains "eats" or "direct"; for
        // example, the text "uber direct" skips the Uber branch and returns ENCOMENDA_FRETE here.
        if (combined.contains("uber direct")) {
            return RideDeliveryCategory.ENCOMENDA_FRETE
        }

        // Default to restaurant when nothing else matched
        return RideDeliveryCategory.RESTAURANTE
    }
}
