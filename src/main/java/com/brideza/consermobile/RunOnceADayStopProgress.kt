/*
 * After progress stops, records the info fetch time only when the employee cache update succeeded.
 * Either way, the chain ends in the first step's completionHandler.
 */
package com.brideza.consermobile

import kotlinx.coroutines.GlobalScope

class RunOnceADayStopProgress(val reportsCallback: RunOnceADayReports) : () -> Unit {

    override fun invoke() {
        if (reportsCallback.success) {
            LocalStorage.updateLastInfoFetchTime(GlobalScope, RunOnceADayInfoUpdated(this))
        } else {
            reportsCallback.employeesCallback.updateCacheCallback.permissionCallback.completionHandler.invoke()
        }
    }
}
