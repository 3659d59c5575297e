/*
 * The radar's offer cache over Room: stores offers as they are listed, changes their status when
 * the rider decides or an order is cancelled, and wipes the whole cache. All calls suspend and run
 * on Dispatchers.IO, since Room refuses queries on the main thread.
 */
package com.example.radar.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RadarCacheRepository private constructor(private val dao: CachedOfferDao) {

    suspend fun cacheOffer(offer: CachedOfferEntity) = withContext(Dispatchers.IO) { dao.insert(offer) }

    suspend fun updateOfferStatus(offerId: String, status: String) =
        withContext(Dispatchers.IO) { dao.updateStatus(offerId, status) }

    suspend fun clearAllCache() = withContext(Dispatchers.IO) { dao.deleteAll() }

    companion object {
        @Volatile
        private var instance: RadarCacheRepository? = null

        fun getInstance(context: Context): RadarCacheRepository = instance ?: synchronized(this) {
            instance ?: RadarCacheRepository(RadarRoomDatabase.getDatabase(context).cachedOfferDao())
                .also { instance = it }
        }
    }
}
