/*
 * Requests the service list for from, to and timeShift, and carries the activity, progress flag
 * and completion handler to the data callback. After progress stops, the inner
 * ReloadServiceListDone runs completionHandler.
 */
package com.brideza.consermobile

class ReloadServiceListFetch(
    val activity: ServiceListActivity,
    val from: String,
    val to: String,
    val timeShift: String,
    val showProgress: Boolean,
    val completionHandler: () -> Unit
) : () -> Unit {

    override fun invoke() {
        DataSource.getServiceList(from, to, timeShift, ReloadServiceListDataCallback(this))
    }

    inner class ReloadServiceListDone(val dataCallback: ReloadServiceListDataCallback) : () -> Unit {

        override fun invoke() {
            dataCallback.fetch.completionHandler.invoke()
        }
    }
}
