/*
 * Fetches stored geolocations from the database inside an async block on the given scope, waits
 * for the result, then hands the list to the caller's completion handler.
 */
package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

//MARK: Functions that load data from local storage

suspend fun getPositions(db: ConSerDatabase, scope: CoroutineScope, count: Int, completionHandler: (ArrayList<GeolocationLocalStorage>) -> Unit) {
    val retVal: ArrayList<GeolocationLocalStorage> = scope.async {
        // The DAO result is cast to ArrayList so that it matches the handler's parameter type.
        return@async db.geolocationDao().getGeolocations(count) as ArrayList<GeolocationLocalStorage>
    }.await()

    // Runs only after await, so the query has finished.
    completionHandler(retVal)
}
