/*
 * Stores the assigned employees on the activity and then takes one of two paths. If the service
 * has proxy employee IDs, it loads them from local storage. Otherwise it builds the employee
 * display list on the UI thread.
 */
package com.brideza.consermobile

import kotlinx.coroutines.GlobalScope

class DisplayServiceEmployeeIdsCallback(val activity: ServiceDetailActivity, val service: Service) : (List<AssignableEmployee>) -> Unit {
    override fun invoke(empIDs: List<AssignableEmployee>) {
        // An empty result leaves the activity's current assignedEmployee list unchanged.
        if (empIDs.isNotEmpty()) {
            this.activity.assignedEmployee = ArrayList(empIDs)
        }
        if (this.service.proxyEmployeeIDs?.isNotEmpty() == true) { // we already have a non-null list
            LocalStorage.getEmployeesWithEmployeeID(GlobalScope, this.service.proxyEmployeeIDs!!, DisplayServiceEmployeesLoadedCallback(this))
        } else {
            this.activity.runOnUiThread(DisplayServiceEmployeesUiRunnable(this))
        }
    }
}
