package com.brideza.consermobile

class RunOnceADayReports(val outer: RunOnceADayEmployees, val success: Boolean) : (ArrayList<Report>?) -> Unit {

    override fun invoke(reports: ArrayList<Report>?) {
        // Reports are ignored here; only stopping progress and the success flag matter.
        outer.outer.outer.activity.stopProgress(outer.outer.outer.showProgress, RunOnceADayStopProgress(this))
    }
}
