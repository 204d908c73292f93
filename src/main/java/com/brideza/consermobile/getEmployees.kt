/*
 * Runs queryString as raw SQL through the assignable employee DAO in a coroutine on scope, then
 * passes the resulting list to completionHandler once awaited.
 */
package com.brideza.consermobile

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getEmployees(scope: CoroutineScope, queryString: String, retVal: List<AssignableEmployee>, db: ConSerDatabase, completionHandler: (List<AssignableEmployee>) -> Unit) {
    var result = retVal
    val queue = scope.async {
        // The raw text of queryString is the whole query.
        val query: SupportSQLiteQuery = SimpleSQLiteQuery(queryString)
        result = db.assignableEmployeeDao().getEmployeesViaQuery(query)
    }

    // Awaiting first means the handler sees the query's list rather than retVal.
    queue.await()
    completionHandler(result)
}
