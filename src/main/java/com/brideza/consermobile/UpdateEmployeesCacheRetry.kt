package com.brideza.consermobile

/*
 * UpdateEmployeesCacheRetry
 * Runs an HTTP request to update the employee cache.
 *
 * @param completionHandler An HTTP completionHandler.
 * @property completionHandler An HTTP completionHandler.
 */
class UpdateEmployeesCacheRetry(
    private val completionHandler: (Boolean) -> Unit
) : () -> Unit
{
    /*
     * Runs an HTTP request to update the employee cache.
     */
    override fun invoke()
    {
        // Reuses the original handler, so a retry reports back to the first caller.
        DataSource.updateEmployeesCache(this.completionHandler)
    }
}
