/*
 * Runs queryString verbatim as a query on the assignable employee DAO in a coroutine on scope,
 * then passes the list to completionHandler.
 */
package com.brideza.consermobile

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getEmployeesWithEmployeeID(scope: CoroutineScope, queryString: String, retVal: List<AssignableEmployee>, db: ConSerDatabase, completionHandler: (List<AssignableEmployee>) -> Unit) {
    // retVal only seeds result, because the query's list replaces it whenever the handler is
    // reached.
    var result = retVal
    val queue = scope.async {
        val query: SupportSQLiteQuery = SimpleSQLiteQuery(queryString)
        result = db.assignableEmployeeDao().getEmployeesViaQuery(query)
    }

    queue.await()
    completionHandler(result)
}
