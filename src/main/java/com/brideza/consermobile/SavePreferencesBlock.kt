/*
 * Saves one preferences record to the local database and then runs the callback.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun savePreferencesBlock(context: Context, currentPreferences: Preferences, scope: CoroutineScope, completionHandler: () -> Unit) {

    scope.async {
        // The database is fetched inside the async block, so the lookup runs in the given scope's
        // coroutine.
        val dao = ConSerDatabase.getDatabase(context, scope).preferencesDao()
        dao.insert(currentPreferences)
    }.await()

    // This runs only once await returns, that is, after the insert is done.
    completionHandler()
}
