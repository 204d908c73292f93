/*
 * Loads the first stored preferences record and passes it to the completion handler, or passes
 * null when none is stored.
 */
package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getPreferences(scope: CoroutineScope, db: ConSerDatabase, completionHandler: (Preferences?) -> Unit) {
    // This stays null if the DAO returns an empty list.
    var retVal: Preferences? = null
    scope.async {
        val allPreferences = db.preferencesDao().getPreferences()
        if (allPreferences.isNotEmpty()) {
            retVal = allPreferences[0]
        }
    }.await()

    // await above guarantees that retVal has already been assigned.
    completionHandler(retVal)
}
