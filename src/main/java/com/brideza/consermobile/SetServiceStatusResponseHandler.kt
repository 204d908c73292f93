package com.brideza.consermobile

/*
 * SetServiceStatusResponseHandler
 * Handles the response to an HTTP request to set the status of a service.
 *
 * @param recallSetServiceStatus Function to run an HTTP request to set the status of a service.
 * @param completionHandler An HTTP completionHandler.
 * @property recallSetServiceStatus Function to run an HTTP request to set the status of a service.
 * @property completionHandler An HTTP completionHandler.
 */
internal class SetServiceStatusResponseHandler(
    private val recallSetServiceStatus: SetServiceStatusRetry,
    private val completionHandler: (Boolean) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles the response to an HTTP request to set the status of a service.
     *
     * @param responseCode HTTP response code.
     * @param pRetValue HTTP response body; not used
     */
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(responseCode: Int, pRetValue: String)
    {
        var completed = true

        var success = false

        if (responseCode == 200)
            success = true
        else if (responseCode == 401)
        {
            // On 401 the caller is not answered here; the result is left to the retry handed to
            // authenticate.
            completed = false

            authenticate(this.recallSetServiceStatus)
        }

        if (completed)
            // Only true or false reaches the caller; the HTTP code of a failure is not passed on.
            this.completionHandler(success)
    }
}
