/*
 * Maps updateService's (status, reason) reply to completionHandler's (success, status). 200 is
 * success, and any other code except 401 passes through unchanged as a failure. A 401 starts
 * authenticate with the retry object and skips completionHandler.
 */
package com.brideza.consermobile

internal class UpdateServiceResponseHandler (private val recallUpdateService: UpdateServiceRetry,
                                             private val completionHandler: (Success: Boolean, statusCode: Int)->Unit): (Int, String)->Unit {
    override fun invoke(statusCode: Int, reason: String) {
        var status = statusCode
        var success = false
        var callCompletionHandler = true
        if (status == 200) {
            success = true
        }
        else if (status == 401) {
            callCompletionHandler = false
            authenticate( recallUpdateService )
        }
        if (callCompletionHandler)
            completionHandler(success, status)
    }
}
