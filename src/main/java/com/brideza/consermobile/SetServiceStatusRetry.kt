package com.brideza.consermobile

/*
 * SetServiceStatusRetry
 * Runs an HTTP request to set the status of a service.
 *
 * @param status Service status.
 * @param serviceID Service ID.
 * @param completionHandler An HTTP completionHandler.
 * @property status Service status.
 * @property serviceID Service ID.
 * @property completionHandler An HTTP completionHandler.
 */
internal class SetServiceStatusRetry(
    private val status: ServiceCallState,
    private val serviceID: Long,
    private val completionHandler: (Boolean) -> Unit
) : () -> Unit
{
    /*
     * Runs an HTTP request to set the status of a service.
     */
    override fun invoke()
    {
        // Resends the same status and service ID with the original handler, so a retry reports
        // back to the first caller.
        DataSource.setServiceStatus(this.status, this.serviceID, this.completionHandler)
    }
}
