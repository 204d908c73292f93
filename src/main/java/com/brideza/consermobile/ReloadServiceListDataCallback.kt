package com.brideza.consermobile

/**
 * Invoked with the fetched services; sorts them by start date, refreshes the list, then stops
 * progress.
 */
class ReloadServiceListDataCallback(val outer: ReloadServiceListFetch) : (Boolean, ArrayList<Service?>?) -> Unit {

    override fun invoke(isSuccess: Boolean, serviceList: ArrayList<Service?>?) {
        // update gui
        outer.activity.serviceList.apply {
            clear()
            addAll(serviceList.orEmpty().filterNotNull().sortedWith(CompareServiceWithStartDate))
        }
        outer.activity.adapter.updateData(outer.activity.serviceList)

        // completionHandler runs only after progress stops, through ReloadServiceListDone.
        outer.activity.stopProgress(outer.showProgress, outer.ReloadServiceListDone(this))
    }

}
