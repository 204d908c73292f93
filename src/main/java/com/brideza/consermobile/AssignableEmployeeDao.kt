/*
 * Room access to the AssignableEmployees table. The reads are plain blocking calls, while insert
 * and deleteAll are suspend functions that must run in a coroutine.
 */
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
     * COLLATE NOCASE sorts user names without regard to letter case.
     */
    @Query("SELECT * FROM AssignableEmployees ORDER BY user_name COLLATE NOCASE ASC")
    fun getEmployees(): List<AssignableEmployee>

    /**
     * Room cannot check the raw query, so it must return AssignableEmployees columns.
     */
    @RawQuery
    fun getEmployeesViaQuery(query: SupportSQLiteQuery): List<AssignableEmployee>

    /**
     * Because of REPLACE, inserting an employee whose _id already exists overwrites that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(employee: AssignableEmployee)

    @Query("DELETE FROM AssignableEmployees")
    suspend fun deleteAll()

}
