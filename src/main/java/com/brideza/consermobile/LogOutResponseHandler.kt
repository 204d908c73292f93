package com.brideza.consermobile

import kotlinx.coroutines.GlobalScope

/*
 * LogOutResponseHandler
 * Handles the response from the HTTP logout function.
 *
 * @param completionHandler An HTTP completionHandler.
 * @property completionHandler An HTTP completionHandler.
 * @constructor LogOutResponseHandler An HTTP completionHandler.
 */
class LogOutResponseHandler(
    private val completionHandler: (Boolean) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles an HTTP response from the log out function.
     *
     * @param responseCode HTTP response code.
     * @param pRetValue HTTP response body; not used
     */
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(responseCode: Int, pRetValue: String)
    {
        val success = responseCode == 200

        // Both IDs, and their stored copy, are cleared whatever the response, so the app is logged
        // out locally even when the server call fails.
        DataSource.employeeID = ""

        DataSource.unassignedEmployeeID = ""

        LocalStorage.saveCurrentEmployee(GlobalScope, "", "")

        this.completionHandler(success)
    }
}
