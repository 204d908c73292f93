package com.brideza.consermobile

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun savePositionBlock(scope: CoroutineScope, appContext: Ref.ObjectRef<*>, geoPosition: Ref.ObjectRef<*>, completionHandler: () -> Unit) {

    scope.async {
        ConSerDatabase.getDatabase(appContext.element as Context, scope).geolocationDao().insert(geoPosition.element as GeolocationLocalStorage)
    }.await()

    // Runs only after the insert finishes; an insert failure rethrows from await and skips this.
    completionHandler()
}
