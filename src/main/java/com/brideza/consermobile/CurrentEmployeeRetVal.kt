package com.brideza.consermobile

/**
 * Current employee information class
 */
data class CurrentEmployeeRetVal(var status: Boolean, var employeeID: String, var unassignedEmployeeID: String) {
}
