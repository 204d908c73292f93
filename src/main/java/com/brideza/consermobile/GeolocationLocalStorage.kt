/*
 * Room entity for one locally stored position: generated key plus timestamp, employee and
 * coordinate columns.
 */
package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Geolocation")
data class GeolocationLocalStorage (
    @PrimaryKey(autoGenerate = true) var id : Int,
    @ColumnInfo(name = "timestamp") var timestamp: String,
    @ColumnInfo(name = "employee_id") var employee_id: String,
    @ColumnInfo(name = "longitude") var longitude: Double,
    @ColumnInfo(name = "latitude") var latitude: Double
)
