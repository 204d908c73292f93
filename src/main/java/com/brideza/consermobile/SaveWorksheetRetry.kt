package com.brideza.consermobile

/*
 * SaveWorksheetRetry
 * Runs an HTTP request to save a worksheet.
 *
 * @param worksheet Worksheet.
 * @param completionHandler An HTTP completionHandler.
 * @property worksheet Worksheet.
 * @property completionHandler An HTTP completionHandler.
 */
internal class SaveWorksheetRetry(
    private val worksheet: Worksheet,
    private val completionHandler: (Boolean, Int) -> Unit
) : () -> Unit
{
    /*
     * Runs an HTTP request to save a worksheet.
     */
    override fun invoke()
    {
        // Resends the same worksheet with the original handler, so a retry reports back to the
        // first caller.
        DataSource.saveWorksheet(this.worksheet, this.completionHandler)
    }
}
