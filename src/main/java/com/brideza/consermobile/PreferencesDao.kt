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
    @Query("SELECT * FROM preferences_table LIMIT 1")
    fun getPreferences(): List<Preferences>

    /**
     * An insert whose id already exists leaves the stored row unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(preferences: Preferences)

    @Query("DELETE FROM preferences_table")
    suspend fun deleteAll()
}
