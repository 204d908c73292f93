package com.brideza.consermobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface AssignableEmployeeDao {

    /**
     * NOCASE ignores case only for ASCII letters when ordering.
     */
    @Query("SELECT * FROM employees ORDER BY userName COLLATE NOCASE ASC")
    fun getEmployees(): List<AssignableEmployee>

    /**
     * Room cannot check the raw query, so it must return employees columns.
     */
    @RawQuery
    fun getEmployeesViaQuery(query: SupportSQLiteQuery): List<AssignableEmployee>

    /**
     * Replaces any existing row with the same _id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(employee: AssignableEmployee)

    @Query("DELETE FROM employees")
    suspend fun deleteAll()

}
