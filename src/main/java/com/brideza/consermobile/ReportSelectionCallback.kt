/*
 * Turns a report-selection dialog result into a completion handler call: the positive button
 * passes the report ID and title, and any other button passes null for both.
 */
package com.brideza.consermobile

public class ReportSelectionCallback( completionHandler: (String?, String?) -> Unit): (DialogButton, String, String) -> Unit {
    val completionHandler = completionHandler

    override fun invoke( buttonClicked: DialogButton, reportID: String, reportTitle: String) {
        if (buttonClicked == DialogButton.Positive)
            completionHandler(reportID, reportTitle)
        else
            completionHandler(null, null)
    }
}
