package com.brideza.consermobile

/**
 * Stored view of the service list; status is true when a row was read.
 */
data class ViewEmployeeRetVal(var status: Boolean, var viewWhat: ViewWhatService, var employeeID: String, var employeeDisplayName: String) {
}
