package com.brideza.consermobile

import kotlinx.coroutines.GlobalScope

class RunOnceADayStopProgress(val outer: RunOnceADayReports) : () -> Unit {

    override fun invoke() {
        // The fetch time is stored only after a successful cache update; otherwise finish
        // directly.
        if (outer.success) {
            LocalStorage.updateLastInfoFetchTime(GlobalScope, RunOnceADayInfoUpdated(this))
        } else {
            outer.outer.outer.outer.completionHandler.invoke()
        }
    }
}
