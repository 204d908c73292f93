package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// NOTE: Never forget to migrate your database

@Entity(tableName = "Permissions")
data class Permissions (
    @PrimaryKey var id: Int,
    @ColumnInfo(name = "showed_phone_rational") var showedPhoneRational: Int,
    @ColumnInfo(name = "showed_location_rational") var showedLocationRational: Int,
    @ColumnInfo(name = "showed_camera_rational") var showedCameraRational: Int,
    @ColumnInfo(name = "showed_storage_rational") var showedStorageRational: Int
)
