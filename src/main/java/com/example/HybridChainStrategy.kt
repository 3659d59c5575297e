/*
 * Lists the strategies a HybridChainEvaluation can carry, each with a string id, a badge label and
 * a short title for display.
 */
package com.example

/**
 * Declaration order sets ordinal() and the order returned by values(), so adding or reordering
 * constants changes both, while the explicit id stays the same.
 */
enum class HybridChainStrategy(
    val id: String,
    val badgeLabel: String,
    val shortTitle: String
) {
    CO_CARRY_TRUNK_PASSENGER_FIRST(
        id = "co_carry_trunk",
        badgeLabel = "\ud83d\udce6\u2794\ud83c\udfcd\ufe0f Ba\u00fa + Passageiro 5\u2b50",
        shortTitle = "Pega Pacote \u2794 Busca Passageiro \u2794 Desembarca \u2794 Entrega Pacote"
    ),
    PARCEL_DROP_THEN_PASSENGER(
        id = "parcel_drop_first",
        badgeLabel = "\ud83d\udce6\u2713\u2794\ud83c\udfcd\ufe0f Entrega Antes + Passageiro",
        shortTitle = "Pega Pacote \u2794 Entrega no Caminho \u2794 Busca Passageiro"
    ),
    PASSENGER_FIRST_THEN_PARCEL(
        id = "passenger_first_chain",
        badgeLabel = "\ud83c\udfcd\ufe0f\u2713\u2794\ud83d\udce6 Passageiro + Emenda Pacote",
        shortTitle = "Busca Passageiro \u2794 Desembarca \u2794 Coleta Pacote Pr\u00f3xima"
    ),
    /**
     * A rejection is a constant here rather than a null, so the non-null strategy field of
     * HybridChainEvaluation is filled even for a rejected trip.
     */
    REJECTED_UNSAFE(
        id = "rejected_unsafe",
        badgeLabel = "\u26d4 H\u00edbrido Invi\u00e1vel",
        shortTitle = "Risco de cancelamento, atraso SLA ou carga incompat\u00edvel"
    )
}
