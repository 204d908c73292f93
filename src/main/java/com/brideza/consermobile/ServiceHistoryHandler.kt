/*
 * As a (Int, String) -> Unit, this handler turns a status code and JSON text into a success flag
 * and a Service list for the completion handler. A 200 body is parsed with Gson. A 401 calls
 * authenticate and then the retry lambda, with no completion until that retry reports. Every other
 * code completes at once.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class ServiceHistoryHandler(
    private var retData: ArrayList<Service?>?,
    private val gsonDeserializer: Gson,
    private val recallGetServiceHistory: () -> Unit,
    private val completionHandler:((Boolean, ArrayList<Service?>?) -> Unit)?
) : Function2<Int, String, Unit> {
    override fun invoke(pStatusCode: Int, pRetVal: String) {
        var returnVal = false
        var callCompletion = false
        if(pStatusCode == 200){
            try {
                // A body that is not a JSON array of Service throws and lands in the catch, and so
                // does an empty body, where fromJson yields null. In both cases retData stays as
                // it was passed in.
                retData = gsonDeserializer.fromJson(pRetVal, Array<Service>::class.java)
                    .toCollection(ArrayList())
                returnVal = true
                callCompletion = true
            } catch (e: Exception) {
                returnVal = false
                callCompletion = true
            }
        } else if (pStatusCode == 401) {
            // Not authorized: log in again, then retry the request
            authenticate { recallGetServiceHistory() }
            callCompletion = false
        } else if(pStatusCode != 404){
            returnVal = false
            callCompletion = true
        } else {
            returnVal = true
            callCompletion = true
        }
        if (callCompletion) {
            // completionHandler must be non-null on every path that completes, or the !! throws.
            completionHandler!!(
                returnVal,
                retData
            )
        }
    }
}
