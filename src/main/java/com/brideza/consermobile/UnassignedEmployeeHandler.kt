/*
 * Reads an employee record from a (status, JSON text) callback, stores its _id in
 * DataSource.unassignedEmployeeID and reports a flag, a user-facing message and a failure code.
 * Every path calls the completion handler, and there is no 401 retry, so a 401 gets the generic
 * message with the code appended.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class UnassignedEmployeeHandler(
    private val gson: Gson,
    private val completionHandler:((Boolean, String, Int) -> Unit)?
) : Function2<Int, String, Unit> {
    override fun invoke(pStatusCode: Int, pRetVal: String) {
        var retVal: Boolean
        var error: String
        // 0 on success, 1 on failure
        var failed: Int
        if(pStatusCode == 200){
            try {
                // If parsing or reading _id throws, the assignment never runs and the previous id
                // stays in DataSource.
                DataSource.unassignedEmployeeID = gson.fromJson(pRetVal, Employee::class.java)._id
                if(DataSource.unassignedEmployeeID.isEmpty()) {
                    error = "Unassigned employee not found, contact your administrator!"
                    retVal = false
                    failed = 1
                } else {
                    retVal = true
                    error = ""
                    failed = 0
                }
            } catch (e: Exception) {
                retVal = false
                // This branch runs only for status 200, so the message always ends in 200.
                error = "Unassigned employee not found, error parsing response from the server $pStatusCode"
                failed = 1
            }
            completionHandler!!(
                retVal,
                error,
                failed
            )
        } else if(pStatusCode != 404){
            // Here the status is appended, so a 500 produces the message followed by 500, while a
            // 404 below gets the plain text.
            error = "Unassigned employee not found, contact your administrator! $pStatusCode"
            retVal = false
            // completionHandler must be non-null on every path, or the !! throws.
            completionHandler!!(
                retVal,
                error,
                1
            )
        } else {
            error = "Unassigned employee not found, contact your administrator!"
            retVal = false
            completionHandler!!(
                retVal,
                error,
                1
            )
        }
    }
}
