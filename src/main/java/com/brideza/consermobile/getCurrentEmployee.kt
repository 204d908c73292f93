/*
 * Loads the current employee rows in a coroutine on scope, fills retVal from the first row, then
 * hands retVal to completionHandler after awaiting.
 */
package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getCurrentEmployee(scope: CoroutineScope, db: ConSerDatabase, retVal: CurrentEmployeeRetVal, completionHandler: (CurrentEmployeeRetVal) -> Unit) {
    val queue = scope.async {
        val currentEmployee = db.currentEmployeeDao().getCurrentEmployee()

        // With no rows, retVal reaches the handler unchanged, including its status.
        if (!currentEmployee.isEmpty()) {
            val employee = currentEmployee[0]
            retVal.status = true
            retVal.employeeID = employee.employeeID
            retVal.unassignedEmployeeID = employee.unassignedEmployeeID
        }
    }

    queue.await()
    completionHandler(retVal)
}
