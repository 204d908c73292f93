package com.brideza.consermobile

class RunOnceADayInfoUpdated(private val outer: RunOnceADayStopProgress) : () -> Unit {

    override fun invoke() {
        // Five outer hops lead back to the RunOnceADayPermission that holds completionHandler.
        outer.outer.outer.outer.outer.completionHandler.invoke()
    }
}
