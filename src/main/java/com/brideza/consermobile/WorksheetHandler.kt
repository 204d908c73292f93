/*
 * As the (Int, String) callback for a single-worksheet fetch, this handler parses the JSON into a
 * Worksheet and reports a success flag with it. A 401 calls authenticate and then the retry
 * lambda, and holds back completion until the retried call reports. All other codes complete
 * immediately.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class WorksheetHandler(
    private var retData: Worksheet?,
    private val gson: Gson,
    private val recallGetWorksheet: () -> Unit,
    private val completionHandler:((Boolean, Worksheet?) -> Unit)?
) : Function2<Int, String, Unit> {
    override fun invoke(pStatusCode: Int, pRetVal: String) {
        var returnVal = false
        var callCompletion = false
        if(pStatusCode == 200){
            try {
                // An empty body makes fromJson return null without throwing, so the result is
                // (true, null). Malformed JSON throws and reports false with retData unchanged.
                retData = gson.fromJson(pRetVal, Worksheet::class.java)
                returnVal = true
                callCompletion = true
            } catch (e: Exception) {
                returnVal = false
                callCompletion = true
            }
        } else if (pStatusCode == 401) {
            // Not authorized: log in again, then retry the request
            authenticate { recallGetWorksheet() }
            callCompletion = false
        } else if(pStatusCode != 404){
            returnVal = false
            callCompletion = true
        } else {
            returnVal = true
            callCompletion = true
        }
        if (callCompletion) {
            // completionHandler must be non-null whenever completion is due.
            completionHandler!!(
                returnVal,
                retData
            )
        }
    }
}
