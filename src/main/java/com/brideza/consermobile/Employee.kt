package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Model class used to represent an Employee
 *
 * @property employeeID The unique ID of the Employee
 */
data class Employee(
    var employeeID: Double,
) {
    /**
     * The object ID of an Employee
     */
    @SerializedName("_id")
    var _id: String = ""
}
