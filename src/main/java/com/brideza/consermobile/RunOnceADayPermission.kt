/*
 * Starts the once-a-day chain: permission check, employee cache update, worksheet load, progress
 * stop, then completionHandler.
 */
package com.brideza.consermobile

class RunOnceADayPermission(
    val activity: ServiceListActivity,
    val showProgress: Boolean,
    val completionHandler: () -> Unit
) : () -> Unit {

    override fun invoke() {
        App.getPermissionToRunTheApp(RunOnceADayUpdateCache(this))
    }
}
