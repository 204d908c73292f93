/*
 * Converts a report selection dialog result into the completion handler's arguments. The ID and
 * title are passed only for the positive button; any other button passes two nulls, which a
 * receiver can treat as cancellation.
 */
package com.brideza.consermobile

class ReportSelectionDialogCallback(private val completionHandler: (String?, String?) -> Unit) : (DialogButton, String, String) -> Unit {
    override fun invoke(buttonClicked: DialogButton, reportID: String, reportTitle: String) {
        val validParams = buttonClicked == DialogButton.Positive
        val paramReportID = if (validParams) reportID else null
        val paramReportTitle = if (validParams) reportTitle else null
        this.completionHandler(paramReportID, paramReportTitle)
    }
}
