/*
 * Room data access for the locally stored position table: read a batch, insert rows, and delete
 * all or specific rows.
 */
package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GeolocationDao {
    @Query("SELECT * FROM geolocation LIMIT :count")
    fun getGeolocations(count: Int): List<GeolocationLocalStorage>

    /**
     * Rows whose id already exists are skipped silently.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(geoLocation: GeolocationLocalStorage)

    @Query("DELETE FROM geolocation")
    suspend fun deleteAll()

    @Delete
    suspend fun deleteLocations(locations: ArrayList<GeolocationLocalStorage>)
}
