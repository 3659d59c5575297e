/*
 * Stores an already-built cache entity through the repository, with no mapping or checks.
 */
package com.example

import com.example.radar.data.CachedOfferEntity
import com.example.radar.data.RadarCacheRepository

suspend fun saveOfferToCache(
    repository: RadarCacheRepository,
    entity: CachedOfferEntity,
) {
    repository.cacheOffer(entity)
}
