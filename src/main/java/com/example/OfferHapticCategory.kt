/*
 * Names the offer vibration categories, each carrying a Portuguese display label and a Portuguese
 * text describing its pulse pattern; nothing here plays a vibration.
 */
package com.example

enum class OfferHapticCategory(val label: String, val tactileDescription: String) {
    HIGH_PROFIT(
        "Alta Rentabilidade", 
        "Tríplice pulso cadenciado e afirmativo (Ta-Ta-TUM!) com energia máxima para ofertas de alto lucro."
    ),
    /**
     * The 10 km threshold lives only in this description text; no distance check occurs here.
     */
    LONG_DISTANCE(
        "Corrida Longa", 
        "Pulso longo sustentado e ressonante indicando percurso de longa distância (> 10 km)."
    ),
    AUTO_REJECTED(
        "Rejeição Automática", 
        "Duplo corte seco e incisivo (Tuc-Tuc) informando que a oferta tóxica/prejuízo foi descartada."
    ),
    STANDARD(
        "Oferta Padrão", 
        "Vibração dupla equilibrada para ofertas regulares dentro do range aceitável."
    ),
    RISK_ALERT(
        "Alerta de Risco",
        "Sequência rápida e intermitente de alerta para regiões ou parâmetros críticos."
    )
}
