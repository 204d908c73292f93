/*
 * Fills a ViewEmployeeRetVal supplied by the caller from the first stored view-employee record,
 * then passes that same object to the completion handler.
 */
package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getWhatEmployeeToView(scope: CoroutineScope, db: ConSerDatabase, retVal: ViewEmployeeRetVal, completionHandler: (ViewEmployeeRetVal) -> Unit) {
    scope.async {
        val viewEmployeeList = db.viewEmployeeDao().getWhatEmployeeView()
        // When no record exists, retVal is passed on unchanged, so status and the other fields
        // keep the values the caller gave them.
        if (viewEmployeeList.isNotEmpty()) {
            val viewEmployee = viewEmployeeList[0]
            retVal.status = true
            // The stored integer is turned back into a ViewWhatService value.
            retVal.viewWhat = ViewWhatService.fromInt(viewEmployee.viewWhatService)
            retVal.employeeID = viewEmployee.employeeID
            retVal.employeeDisplayName = viewEmployee.employeeDisplayName
        }
    }.await()

    // This runs after the await, so any updates to retVal are already in place.
    completionHandler(retVal)
}
