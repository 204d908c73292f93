/*
 * Room entity storing one assignable employee per row of the AssignableEmployees table, keyed by
 * _id.
 */
package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isMobile is stored as an Int here but is a Boolean in AssignableEmployeeGSON, so copying between
 * the two needs a conversion.
 */
@Entity(tableName = "AssignableEmployees")
data class AssignableEmployee (
    @PrimaryKey
    var _id             : String,
    var name            : String,
    @ColumnInfo(name = "is_mobile")
    var isMobile        : Int,
    @ColumnInfo(name = "user_name")
    var userName        : String,
    @ColumnInfo(name = "user_object_id")
    var userObjectID    : String
)
