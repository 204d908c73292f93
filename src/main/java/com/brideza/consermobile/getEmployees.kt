package com.brideza.consermobile

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

suspend fun getEmployees(scope: CoroutineScope, queryString: Ref.ObjectRef<String>, retVal: Ref.ObjectRef<List<AssignableEmployee>>, db: ConSerDatabase, completionHandler: (List<AssignableEmployee>) -> Unit) {
    val queue = scope.async {
        // The raw text of queryString.element is the whole query.
        val query: SupportSQLiteQuery = SimpleSQLiteQuery(queryString.element)
        retVal.element = db.assignableEmployeeDao().getEmployeesViaQuery(query)
    }

    // If the DAO throws, await rethrows the exception, so the handler never runs.
    queue.await()
    completionHandler(retVal.element)
}
