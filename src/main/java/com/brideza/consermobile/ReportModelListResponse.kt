/*
 * Turns one HTTP status and body into at most one call of the completion handler with a Report
 * array. On 200 the body is parsed with Gson; on 401 the stored recall goes to authenticate and
 * the handler is not called from here.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class ReportModelListResponse(private var retData: Array<Report?>?,
                              private val gson: Gson,
                              private val recallGetReportModelList: ReportModelListRecall,
                              private val completionHandler: (Boolean, Array<Report?>?) -> Unit): ((Int, String) -> Unit) {
    /**
     * 404 counts as success, with retData left as it was, possibly null; any other status
     * except 200 and 401 reports failure.
     */
    override fun invoke(statusCode: Int, pRetVal: String) {
        var success: Boolean = false
        var done: Boolean = false
        if(statusCode == 200) {
            try{
                // A parse error is caught below and reported as failure, leaving retData as it was
                // passed in.
                retData = gson.fromJson(pRetVal, Array<Report?>::class.java)
                success = true
                done = true
            } catch (ex: Exception) {
                //TODO: Log Exceptions
                done = true
            }
        } else if(statusCode==401){
            authenticate(recallGetReportModelList)
            success = false
            done = false
        } else if (statusCode== 404){
            //Do nothing
            success = true
            done = true
        } else {
            //Something Happened
            done = true
        }
        // Only the 401 branch leaves done false, so it is the one status that skips the handler.
        if(done) {
            completionHandler(success, retData)
        }
    }
}
