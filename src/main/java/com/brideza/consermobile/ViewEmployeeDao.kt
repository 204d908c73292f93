package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ViewEmployeeDao {
    /**
     * Blocking. Returns an empty list when no row exists.
     */
    @Query("SELECT * FROM ViewEmployee")
    fun getWhatEmployeeView(): List<ViewEmployee>

    /**
     * Replaces any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(viewEmployee: ViewEmployee)
}
