/*
 * Receives the service-list result and refills the activity's list with its non-null services
 * sorted by start date, leaving it empty when the result is null. It then hands the list to the
 * adapter, stops progress and chains to the fetch's completion.
 */
package com.brideza.consermobile

class ReloadServiceListDataCallback(val fetch: ReloadServiceListFetch) : (Boolean, ArrayList<Service?>?) -> Unit {

    override fun invoke(isSuccess: Boolean, serviceList: ArrayList<Service?>?) {
        // update gui
        fetch.activity.serviceList.apply {
            clear()
            addAll(serviceList.orEmpty().filterNotNull().sortedWith(CompareServiceWithStartDate))
        }
        fetch.activity.adapter.updateData(fetch.activity.serviceList)

        fetch.activity.stopProgress(fetch.showProgress, fetch.ReloadServiceListDone(this))
    }

}
