package com.brideza.consermobile

/*
 * UpdateServiceRetry
 * Runs an HTTP request to update a service.
 *
 * @param service Updated service.
 * @param force Whether to forcibly update the service status.
 * @param completionHandler An HTTP completionHandler.
 * @property service Updated service.
 * @property force Whether to forcibly update the service status.
 * @property completionHandler An HTTP completionHandler.
 */
class UpdateServiceRetry(
    private val service: Service,
    private val force: Boolean,
    private val completionHandler: (Boolean, Int) -> Unit
) : () -> Unit
{
    /*
     * Runs an HTTP request to update a service.
     */
    override fun invoke()
    {
        // Keeps the force flag and the original handler, so a retry behaves like the first attempt
        // and reports to the same caller.
        DataSource.updateService(this.service, this.force, this.completionHandler)
    }
}
