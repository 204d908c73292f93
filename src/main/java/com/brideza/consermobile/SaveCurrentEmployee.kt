/*
 * Opens the database with the given context and scope and inserts the current employee through its
 * DAO.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope

//MARK: Functions that save data locally
suspend fun saveCurrentEmployee(context: Context, scope: CoroutineScope, currentEmployee: CurrentEmployee) {
    val database = ConSerDatabase.getDatabase(context, scope)
    // No async block is used here, so the insert runs directly in the caller's coroutine.
    database.currentEmployeeDao().insert(currentEmployee)
}
