/*
 * Once worksheet models arrive, stops progress on the activity held by the chain's first step,
 * then continues with RunOnceADayStopProgress.
 */
package com.brideza.consermobile

class RunOnceADayReports(val employeesCallback: RunOnceADayEmployees, val success: Boolean) : (ArrayList<Report>?) -> Unit {

    override fun invoke(reports: ArrayList<Report>?) {
        employeesCallback.updateCacheCallback.permissionCallback.activity.stopProgress(employeesCallback.updateCacheCallback.permissionCallback.showProgress, RunOnceADayStopProgress(this))
    }
}
