package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Which services the list shows, and whose; LocalStorage always stores the single row under id 1.
 */
@Entity(tableName = "ViewEmployee")
data class ViewEmployee(
    @PrimaryKey(autoGenerate = true) var id: Int,
    @ColumnInfo(name = "view_what_service") var viewWhatService: Int,
    @ColumnInfo(name = "employee_id") var employeeID: String,
    @ColumnInfo(name = "employee_display_name") var employeeDisplayName: String
)
