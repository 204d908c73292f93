package com.brideza.consermobile

class RunOnceADayInfoUpdated(private val stopProgressCallback: RunOnceADayStopProgress) : () -> Unit {

    override fun invoke() {
        // Five hops lead back to the RunOnceADayPermission that holds completionHandler.
        stopProgressCallback.reportsCallback.employeesCallback.updateCacheCallback.permissionCallback.completionHandler.invoke()
    }
}
