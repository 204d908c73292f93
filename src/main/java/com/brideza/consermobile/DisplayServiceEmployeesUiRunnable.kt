/*
 * Builds the display list when the service has no proxies. It holds only the first assigned
 * employee's name, or the unassigned placeholder when there is none, and then reloads the
 * activity's employee list.
 */
package com.brideza.consermobile

class DisplayServiceEmployeesUiRunnable(private val callback: DisplayServiceEmployeeIdsCallback) : Runnable {
    override fun run() {
        if (this.callback.activity.assignedEmployee.isNotEmpty()) {
            this.callback.activity.allEmployees = mutableListOf((this.callback.activity.assignedEmployee[0]).name).toList()
        } else {
            this.callback.activity.allEmployees = mutableListOf(this.callback.activity.getString(R.string.unassigned_username))
        }
        this.callback.activity.reloadEmployeeList()
    }
}
