/*
 * Creates a worksheet for the chosen report, linked to the activity's customer and service. It
 * then saves the worksheet under the activity's progress indicator.
 */
package com.brideza.consermobile

class WorksheetParamsCallback(val activity: ServiceDetailActivity?) : (String?, String?) -> Unit {
    override fun invoke(reportID: String?, reportTitle: String?) {
        // A null ID or title means no report was confirmed, so nothing is created.
        if (reportID != null && reportTitle != null) {
            val ws = Worksheet()
            ws.name = reportTitle
            ws.reportObjectID = reportID
            ws.clientObjectID = activity!!.serviceOriginalValues.customerObjectID?._id
            ws.serviceObjectID = activity.serviceOriginalValues._id
            // The new worksheet gets a random 12-character identifier.
            ws._id = randomStringWithLength(12)
            // the first parameter keeps its default value
            activity.startProgress { WorksheetSaveAction(ws, reportID, this, reportTitle)() }
        }
    }
}
