/*
 * Saves one geolocation record to the local database and then runs the callback.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun savePositionBlock(scope: CoroutineScope, appContext: Context, geoPosition: GeolocationLocalStorage, completionHandler: () -> Unit) {

    scope.async {
        ConSerDatabase.getDatabase(appContext, scope).geolocationDao().insert(geoPosition)
    }.await()

    // This runs only after the insert has finished; if the insert throws, await rethrows and this
    // call is skipped.
    completionHandler()
}
