/*
 * Once permission is granted, refreshes the employee cache, then continues with
 * RunOnceADayEmployees.
 */
package com.brideza.consermobile

class RunOnceADayUpdateCache(val permissionCallback: RunOnceADayPermission) : () -> Unit {

    override fun invoke() {
        DataSource.updateEmployeesCache(RunOnceADayEmployees(this))
    }
}
