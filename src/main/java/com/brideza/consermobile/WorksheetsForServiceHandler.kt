/*
 * As the (Int, String) callback for fetching a service's worksheets, this handler parses the JSON
 * array into Worksheet entries and reports a success flag with them. A 401 calls authenticate and
 * then the retry lambda, with no completion until the retry reports. Other codes complete at once.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class WorksheetsForServiceHandler(
    private var retData: Array<Worksheet?>?,
    private val gson: Gson,
    private val recallGetWorksheetsForService: () -> Unit,
    private val completionHandler:((Boolean, Array<Worksheet?>?) -> Unit)?
) : Function2<Int, String, Unit> {
    override fun invoke(pStatusCode: Int, pRetVal: String) {
        var returnVal = false
        var callCompletion = false
        if(pStatusCode == 200){
            try {
                // Elements may be null, and an empty body gives a null array without throwing, so
                // the report is (true, null). Malformed JSON throws and reports false.
                retData = gson.fromJson(pRetVal, Array<Worksheet?>::class.java)
                returnVal = true
                callCompletion = true
            } catch (e: Exception) {
                returnVal = false
                callCompletion = true
            }
        } else if (pStatusCode == 401) {
            // Not authorized: log in again, then retry the request
            authenticate { recallGetWorksheetsForService() }
            callCompletion = false
        } else if(pStatusCode != 404){
            returnVal = false
            callCompletion = true
        } else {
            returnVal = true
            callCompletion = true
        }
        if (callCompletion) {
            // The !! requires a non-null completionHandler whenever completion is due.
            completionHandler!!(
                returnVal,
                retData
            )
        }
    }
}
