package com.brideza.consermobile

/*
 * SaveWorksheetResponseHandler
 * Handles the response to an HTTP request to save a worksheet.
 *
 * @param recallSaveWorksheet Function to run an HTTP request to save a worksheet.
 * @param completionHandler An HTTP completionHandler.
 * @property recallSaveWorksheet Function to run an HTTP request to save a worksheet.
 * @property completionHandler An HTTP completionHandler.
 */
internal class SaveWorksheetResponseHandler(
    private val recallSaveWorksheet: SaveWorksheetRetry,
    private val completionHandler: (Boolean, Int) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles the response to an HTTP request to save a worksheet.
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

            authenticate(this.recallSaveWorksheet)
        }

        if (completed)
            // Any other code, such as 404 or 500, reports failure together with the raw code.
            this.completionHandler(success, responseCode)
    }
}
