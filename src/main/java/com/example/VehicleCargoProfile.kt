/*
 * Enumerates vehicle cargo setups with display text, a flag for carrying parcels alongside a
 * passenger, and a parcel volume limit in liters, plus a lookup that turns a stored id string back
 * into a profile.
 */
package com.example

enum class VehicleCargoProfile(
    val id: String,
    val label: String,
    val shortLabel: String,
    val description: String,
    val supportsCoCarry: Boolean,
    val maxParcelVolumeLiters: Int
) {
    MOTO_COM_BAU(
        id = "moto_bau",
        label = "Moto com Baú Fechado",
        shortLabel = "🏍️ Moto c/ Baú",
        description = "Baú isolado comporta pacotes secos sem ocupar a garupa do passageiro.",
        supportsCoCarry = true,
        maxParcelVolumeLiters = 45
    ),
    CARRO_PORTA_MALAS(
        id = "carro_porta_malas",
        label = "Carro (Porta-Malas)",
        shortLabel = "🚗 Porta-Malas",
        description = "Porta-malas isolado protege encomendas sem atrito visual com o passageiro.",
        supportsCoCarry = true,
        maxParcelVolumeLiters = 250
    ),
    /**
     * This is the only profile without co-carry, and its zero-liter limit leaves no parcel space.
     */
    MOTO_SEM_BAU(
        id = "moto_sem_bau",
        label = "Moto sem Baú (Só Encadeado)",
        shortLabel = "🛵 Sem Baú",
        description = "Permite apenas entrega antes do embarque ou coleta após desembarque do passageiro.",
        supportsCoCarry = false,
        maxParcelVolumeLiters = 0
    );

    companion object {
        fun fromId(id: String?): VehicleCargoProfile {
            // The match ignores case, so "MOTO_BAU" finds MOTO_COM_BAU; a null or unknown id falls
            // back to MOTO_COM_BAU instead of throwing.
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: MOTO_COM_BAU
        }
    }
}
