package com.brideza.consermobile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stores isMobile as Int, unlike the Boolean in AssignableEmployeeGSON.
 */
@Entity(tableName = "employees")
data class AssignableEmployee (
    @PrimaryKey
    var _id             : String,
    var name            : String,
    var isMobile        : Int,
    var userName        : String,
    var userObjectID    : String
)
