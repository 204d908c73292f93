/*
 * Inserts a view-employee record into the local database.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveWhatEmployeeToViewBlock(context: Context, viewEmployee: ViewEmployee, viewWhat: ViewWhatService, employeeID: String, employeeDisplayName: String, scope: CoroutineScope) {

    // This runs directly in the caller's coroutine; the scope is only handed to the database
    // lookup.
    ConSerDatabase.getDatabase(context, scope).viewEmployeeDao().insert(viewEmployee)
}
