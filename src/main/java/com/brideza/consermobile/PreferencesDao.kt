package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PreferencesDao {
    /**
     * An empty table gives an empty list, never null.
     */
    @Query("SELECT * FROM Preferences LIMIT 1")
    fun getPreferences(): List<Preferences>

    /**
     * An insert whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(preferences: Preferences)

    @Query("DELETE FROM Preferences")
    suspend fun deleteAll()
}
