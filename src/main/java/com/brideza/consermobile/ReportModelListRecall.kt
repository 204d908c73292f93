/*
 * Packages a report-model list request for one ReportType as a no-argument function that reissues
 * it with the same handler.
 */
package com.brideza.consermobile

class ReportModelListRecall( private val reportType: ReportType, private val completionHandler: (Boolean, Array<Report?>?) -> Unit): (() -> Unit)
{
    override fun invoke() {
        DataSource.getReportModelList(reportType, completionHandler)
    }
}
