/*
 * A Preferences callback that stamps the current time as the last info fetch, stores the
 * preferences, and then signals completion.
 */
package com.brideza.consermobile

import kotlinx.coroutines.CoroutineScope

class UpdateLastInfoFetchTime(private val scope: CoroutineScope, private val completionHandler: () -> Unit) : (Preferences) -> Unit {

    override fun invoke(pref: Preferences) {
        // The app-wide timestamp is set first so that the saved string is the same value.
        App.lastInfoFetchTimestamp = ConserDate()
        pref.lastInfoFetchTimestamp = App.lastInfoFetchTimestamp.getISO8601String()
        // completionHandler is passed on as the save callback instead of being called here.
        LocalStorage.savePreferences(scope, pref) {
            completionHandler()
        }
    }
}
