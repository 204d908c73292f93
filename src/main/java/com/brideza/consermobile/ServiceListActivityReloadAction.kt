package com.brideza.consermobile

internal class ServiceListActivityReloadAction(
    private val activity: ServiceListActivity,
    private val completionHandler: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Refresh the daily data when the last fetch is from a previous day or a migration just ran
        if (daysDifference(App.lastInfoFetchTimestamp, ConserDate()) > 0 || ConSerDatabase.migrationHasRun) {
            // The flag is cleared before the daily run so the next reload doesn't refresh again.
            ConSerDatabase.migrationHasRun = false

            activity.runOnceADay {
                activity.runOnUiThread {
                    completionHandler()
                }
            }
        } else {
            // Both branches call completionHandler on the UI thread.
            activity.runOnUiThread {
                completionHandler()
            }
        }
    }
}
