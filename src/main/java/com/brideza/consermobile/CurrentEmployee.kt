package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The caller picks id; LocalStorage always stores the single row under id 1.
 */
@Entity(tableName = "Employees")
data class CurrentEmployee(
    @PrimaryKey
    var id: Int,

    @ColumnInfo(name = "employeeID")
    var employeeID: String,

    @ColumnInfo(name = "unassignedEmployeeID")
    var unassignedEmployeeID: String
)
