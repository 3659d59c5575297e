/*
 * The app's local Room database: the offer cache that the radar fills while scanning and that the
 * rider (or account deletion, through clearAllTables) can wipe. One instance per process.
 */
package com.example.radar.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/** Plain blocking calls: the repository runs them on Dispatchers.IO. */
@Dao
interface CachedOfferDao {
    /** An offer cached again under the same id replaces the earlier row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(offer: CachedOfferEntity)

    @Query("UPDATE cached_offers SET simulationStatus = :status WHERE id = :offerId")
    fun updateStatus(offerId: String, status: String)

    @Query("DELETE FROM cached_offers")
    fun deleteAll()
}

@Database(entities = [CachedOfferEntity::class], version = 1, exportSchema = false)
abstract class RadarRoomDatabase : RoomDatabase() {
    abstract fun cachedOfferDao(): CachedOfferDao

    companion object {
        @Volatile
        private var instance: RadarRoomDatabase? = null

        fun getDatabase(context: Context): RadarRoomDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                RadarRoomDatabase::class.java,
                "radar_cache.db"
            ).build().also { instance = it }
        }
    }
}
