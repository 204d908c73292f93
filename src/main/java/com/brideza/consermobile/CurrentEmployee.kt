package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room generates id when an insert passes 0, so callers need not pick ids.
 */
@Entity(tableName = "CurrentEmployee")
data class CurrentEmployee(
    @PrimaryKey(autoGenerate = true)
    var id: Int,

    @ColumnInfo(name = "employeeID")
    var employeeID: String,

    @ColumnInfo(name = "unassignedEmployeeID")
    var unassignedEmployeeID: String
)
