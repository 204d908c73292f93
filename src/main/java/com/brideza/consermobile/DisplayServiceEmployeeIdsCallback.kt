package com.brideza.consermobile

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope

class DisplayServiceEmployeeIdsCallback(val activity: ServiceDetailActivity, val service: Ref.ObjectRef<Service?>) : (List<AssignableEmployee>) -> Unit {
    override fun invoke(empIDs: List<AssignableEmployee>) {
        // An empty result leaves the previously assigned employees unchanged.
        if (empIDs.isNotEmpty()) {
            this.activity.assignedEmployee = ArrayList(empIDs)
        }
        // Both branches end by rebuilding allEmployees and reloading the employee list.
        if (this.service.element!!.proxyEmployeeIDs?.isNotEmpty() == true) { // we already have a non-null list
            LocalStorage.getEmployeesWithEmployeeID(GlobalScope, this.service.element!!.proxyEmployeeIDs!!, DisplayServiceEmployeesLoadedCallback(this))
        } else {
            this.activity.runOnUiThread(DisplayServiceEmployeesUiRunnable(this))
        }
    }
}
