/*
 * Maps a live radar offer to a cache entity and stores it through the repository.
 */
package com.example

import com.example.radar.data.CachedOfferEntity
import com.example.radar.data.RadarCacheRepository

suspend fun cacheNewOffer(
    repository: RadarCacheRepository,
    offer: RadarOffer,
) {
    // The arguments are positional, so their order must match the entity constructor, and every
    // offer is stored with status PENDING.
    val entity = CachedOfferEntity(
        offer.id,
        offer.appName,
        offer.restaurant,
        offer.value,
        offer.distanceKm,
        offer.timeMinutes,
        offer.gainPerKm,
        offer.pickupAddress,
        offer.destinationAddress,
        offer.neuralDecision.decision,
        offer.neuralDecision.reason,
        offer.neuralDecision.confidence,
        "PENDING",
        offer.fuelCost,
        offer.netProfit
    )
    repository.cacheOffer(entity)
}
