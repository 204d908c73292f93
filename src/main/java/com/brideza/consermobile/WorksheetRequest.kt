/*
 * Binds a worksheet id to DataSource.getWorksheet as a no-argument call, the type used for retry
 * lambdas.
 */
package com.brideza.consermobile

class WorksheetRequest(private val worksheetID: String, private val completionHandler:(Boolean, Worksheet?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        DataSource.getWorksheet(worksheetID, completionHandler)
    }
}
