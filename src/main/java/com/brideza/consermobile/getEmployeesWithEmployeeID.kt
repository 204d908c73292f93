package com.brideza.consermobile

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * The body matches getEmployees. Any employee-ID filtering must already be written into
 * queryString.
 */
suspend fun getEmployeesWithEmployeeID(scope: CoroutineScope, queryString: Ref.ObjectRef<String>, retVal: Ref.ObjectRef<List<AssignableEmployee>>, db: ConSerDatabase, completionHandler: (List<AssignableEmployee>) -> Unit) {
    val queue = scope.async {
        val query: SupportSQLiteQuery = SimpleSQLiteQuery(queryString.element)
        // The list also stays in retVal.element for the caller after the handler runs.
        retVal.element = db.assignableEmployeeDao().getEmployeesViaQuery(query)
    }

    queue.await()
    completionHandler(retVal.element)
}
