package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getPermissions(scope: CoroutineScope, db: ConSerDatabase, retVal: Permissions, completionHandler: (Permissions) -> Unit) {
    var result = retVal
    val queue = scope.async {
        val permissions = db.permissionsDao().getPermissions()

        // With no rows, result keeps retVal, the caller's default, and the handler receives that
        // value.
        if (!permissions.isEmpty()) {
            result = permissions[0]
        }
    }

    queue.await()
    completionHandler(result)
}
