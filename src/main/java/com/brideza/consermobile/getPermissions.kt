package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

suspend fun getPermissions(scope: CoroutineScope, db: ConSerDatabase, retVal: Ref.ObjectRef<Permissions?>, completionHandler: (Permissions?) -> Unit) {
    val queue = scope.async {
        val permissions = db.permissionsDao().getPermissions()

        // With no rows, retVal.element keeps its prior value, possibly null, and the handler
        // receives that value.
        if (!permissions.isEmpty()) {
            retVal.element = permissions[0]
        }
    }

    queue.await()
    completionHandler(retVal.element)
}
