/*
 * Room access to the Employees table: read all rows, insert replacing any row with the same
 * primary key, and delete every row.
 */
package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CurrentEmployeeDao {

    @Query("SELECT * from Employees")
    fun getCurrentEmployee(): List<CurrentEmployee>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(currentEmployee: CurrentEmployee)

    @Query("DELETE FROM Employees")
    suspend fun deleteAll()

}
