package com.brideza.consermobile

import com.google.gson.Gson

/*
 * LogInResponseHandler
 * Handles the response from the HTTP login function.
 *
 * @param gson Gson instance.
 * @param currentEmployeeURL URL to get the current logged-in employee's data.
 * @param completionHandler An HTTP completionHandler.
 * @property gson Gson instance.
 * @property currentEmployeeURL URL to get the current logged-in employee's data.
 * @property completionHandler An HTTP completionHandler.
 * @constructor LogInResponseHandler An HTTP completionHandler.
 */
class LogInResponseHandler(
    private val gson: Gson,
    private val currentEmployeeURL: String,
    private val completionHandler: (Boolean, Int) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles an HTTP response from the log in function.
     * Result codes: 0 = login rejected, 1 = employee not found, 2 = error.
     *
     * @param responseCode HTTP response code.
     * @param pRetValue HTTP response body.
     */
    override fun invoke(responseCode: Int, pRetValue: String)
    {
        // Login takes two requests: the login call, then a fetch of the current employee to learn
        // its ID.
        if (responseCode == 200)
        {
            try
            {
                // A body that fails to parse here falls to the catch and reports error code 2.
                val logInResponse = gson.fromJson(pRetValue, LogInResponse::class.java)
                val retStatus = "Success"

                // The status text is compared case-insensitively, so SUCCESS also counts.
                if (logInResponse.retStatus.equals(retStatus, ignoreCase = true))
                {
                    // The final result comes from this nested callback, which runs later and is
                    // outside the surrounding try, so it catches its own parse errors.
                    DataSource.httpGet(currentEmployeeURL)
                    { responseCode2, pRetVal2 ->
                        if (responseCode2 == 200)
                        {
                            try
                            {
                                // An empty body parses to null, which fails here and reports error code 2.
                                val currentEmployee = gson.fromJson(pRetVal2, Employee::class.java)

                                DataSource.employeeID = currentEmployee._id

                                // An empty ID counts as employee not found (1), so success needs a
                                // non-empty ID.
                                val notFound = if (DataSource.employeeID.isEmpty()) 1 else 0

                                this.completionHandler(notFound == 0, notFound)
                            }
                            catch (e: Exception) { this.completionHandler(false, 2) }
                        }
                        else if (responseCode2 == 404)
                            this.completionHandler(false, 1)
                        else
                            this.completionHandler(false, 2)
                    }
                }
                else
                    this.completionHandler(false, 0)
            }
            catch (e: Exception) { this.completionHandler(false, 2) }
        }
        else if (responseCode == 403 || responseCode == 401)
            // Both 403 and 401 mean the credentials were refused (0), not a general error.
            this.completionHandler(false, 0)
        else
            this.completionHandler(false, 2)
    }
}
