/*
 * Receives the loaded proxy employees and appends them to the activity in the service's proxy ID
 * order. It then builds the display names and reloads the activity's employee list.
 */
package com.brideza.consermobile

class DisplayServiceEmployeesLoadedCallback(private val callback: DisplayServiceEmployeeIdsCallback) : (List<AssignableEmployee>) -> Unit {
    override fun invoke(proxyEmpIDs: List<AssignableEmployee>) {
        for (empID in this.callback.service.proxyEmployeeIDs.orEmpty()) {
            // Each proxy ID must match a loaded employee, because first throws when nothing
            // matches.
            val matchingEmployee = proxyEmpIDs.first { emp -> emp._id == empID }
            this.callback.activity.assignedProxyEmployees.add(matchingEmployee)
        }
        val allEmployees = mutableListOf<String>()
        // Only the first assigned employee is listed, followed by the proxies. For example,
        // assigned [A, B] and proxies [P] give [A, P]. With no assigned employee, the unassigned
        // placeholder comes first.
        if (this.callback.activity.assignedEmployee.isNotEmpty()) {
            allEmployees.add((this.callback.activity.assignedEmployee[0]).name)
        } else {
            allEmployees.add(this.callback.activity.getString(R.string.unassigned_username))
        }
        for (emp in this.callback.activity.assignedProxyEmployees) {
            allEmployees.add(emp.name)
        }
        this.callback.activity.allEmployees = allEmployees.toList()
        this.callback.activity.reloadEmployeeList()
    }
}
