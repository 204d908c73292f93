/*
 * Maps updateWorksheet replies. 200 is success, 404 and 409 are reported unchanged, and any other
 * failure is reported as 408. A 401 starts authenticate with the retry object instead of calling
 * completionHandler.
 */
package com.brideza.consermobile

internal class UpdateWorksheetResponseHandler  (private val recallUpdateWorksheet: UpdateWorksheetRetry,
                                                private val completionHandler: (Success:Boolean, statusCode: Int)->Unit):(Int, String)->Unit {
    override  fun invoke(statusCode: Int, reason: String) {
        var status = statusCode
        var success = false
        var callCompletionHandler = true
        if (status == 200) {
            success = true
        }
        else if (status == 401) {
            authenticate (recallUpdateWorksheet )
            callCompletionHandler = false
        }
        else if (status != 404 && status != 409) {
            // Example: a 500 reply reaches completionHandler as (false, 408).
            status = 408
        }
        if (callCompletionHandler) {
            completionHandler( success,status )
        }
    }
}
