/*
 * After the employee cache update, loads worksheet models and carries its success flag into the
 * reports step.
 */
package com.brideza.consermobile

class RunOnceADayEmployees(val updateCacheCallback: RunOnceADayUpdateCache) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        getWorksheetModelList(true, false, updateCacheCallback.permissionCallback.activity, RunOnceADayReports(this, success))
    }
}
