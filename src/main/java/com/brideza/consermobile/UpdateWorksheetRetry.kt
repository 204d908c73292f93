/*
 * Wraps one worksheet update as a no-argument function, so each invocation repeats the same
 * DataSource call.
 */
package com.brideza.consermobile

internal class UpdateWorksheetRetry(private val worksheet: WorksheetAsString,
                                    private val force: Boolean,
                                    private val completionHandler: (Success: Boolean, statusCode: Int)->Unit): ()->Unit {
    override fun invoke() {
        // Every attempt reports to the same completion handler.
        DataSource.updateWorksheet( worksheet, force, completionHandler)
    }
}
