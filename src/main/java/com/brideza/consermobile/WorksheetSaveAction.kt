/*
 * Saves the prepared worksheet through DataSource. It passes itself to the status callback so the
 * result can reach the activity that started the save.
 */
package com.brideza.consermobile

class WorksheetSaveAction(private val ws: Worksheet, private val selectedReportID: String, val callback: WorksheetParamsCallback, private val reportTitle: String) : () -> Unit {
    override fun invoke() {
        DataSource.saveWorksheet(this.ws, WorksheetSaveStatusCallback(this))
    }
}
