package com.brideza.consermobile

/*
 * UpdateEquipmentResponseHandler
 * Handles the response to an HTTP request to update custom equipment data.
 *
 * @param recallUpdateEquipment Function to run an HTTP request to update custom equipment data.
 * @param completionHandler An HTTP completionHandler.
 * @property recallUpdateEquipment Function to run an HTTP request to update custom equipment data.
 * @property completionHandler An HTTP completionHandler.
 */
class UpdateEquipmentResponseHandler(
    private val recallUpdateEquipment: UpdateEquipmentRetry,
    private val completionHandler: (Boolean, Int) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles the response to an HTTP request to update custom equipment data.
     *
     * @param responseCode HTTP response code.
     * @param pRetValue HTTP response body; not used
     */
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(responseCode: Int, pRetValue: String)
    {
        var completed = true
        var success = false
        // 200 passes through unchanged, and 401 never reaches the handler here.
        var internalResponseCode = responseCode

        if (responseCode == 200)
            success = true
        else if (responseCode == 401)
        {
            // On 401 the caller is not answered here; the result is left to the retry handed to
            // authenticate.
            completed = false

            authenticate(this.recallUpdateEquipment)
        }
        else if (responseCode != 404 && responseCode != 409)
            // Only 404 and 409 keep their own code; every other failure, such as 500 or 515, is
            // reported as 408.
            internalResponseCode = 408

        if (completed)
            this.completionHandler(success, internalResponseCode)
    }
}
