/*
 * Room access to the Permissions table for inserting, wiping and reading all rows.
 */
package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PermissionsDao {

    /**
     * REPLACE overwrites any existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(permissions: Permissions)

    @Query("DELETE FROM Permissions")
    suspend fun deleteAll()

    @Query("SELECT * FROM Permissions")
    fun getPermissions(): List<Permissions>
}
