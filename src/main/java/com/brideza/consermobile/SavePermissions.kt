/*
 * Inserts the given permissions through the database's DAO inside an async block on scope, then
 * calls the completion handler.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun savePermissions(context: Context, scope: CoroutineScope, currentPermissions: Permissions, completionHandler: () -> Unit) {
    scope.async {
        val database = ConSerDatabase.getDatabase(context, scope)
        database.permissionsDao().insert(currentPermissions)
    }.await()

    // Because of the await, the handler is called only after the insert has finished.
    completionHandler()
}
