/*
 * Rewrites the assignable-employee table in the local database by deleting every row and then
 * inserting each employee in list order, all within one awaited coroutine.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Replaces the cached assignable employees with the given list.
internal suspend fun updateEmployeesCacheBlock(context: Context, scope: CoroutineScope, employees: List<AssignableEmployee>) {

    scope.async {

        val entries = ConSerDatabase.getDatabase(context, scope).assignableEmployeeDao()
        // Because the table is cleared first, an empty list leaves the cache empty.
        entries.deleteAll()

        for (employee in employees) {
            ConSerDatabase.getDatabase(context, scope).assignableEmployeeDao().insert(employee)
        }

    }.await()
}
