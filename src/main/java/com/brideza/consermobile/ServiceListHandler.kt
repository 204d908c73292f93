/*
 * Acts as the (Int, String) callback for the service list request, mapping the status code and
 * JSON text to a success flag and a Service list. On 401 it runs authenticate and then the retry
 * lambda, and skips completion so that only the retried call reports. Other codes report at once.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class ServiceListHandler(
    private var retData: ArrayList<Service?>?,
    private val gsonDeserializer: Gson,
    private val recallGetServiceList: () -> Unit,
    private val completionHandler:((Boolean, ArrayList<Service?>?) -> Unit)?
) : Function2<Int, String, Unit> {
    override fun invoke(pStatusCode: Int, pRetVal: String) {
        var returnVal = false
        var callCompletion = false
        if(pStatusCode == 200){
            try {
                // Malformed JSON throws, and so does an empty body, because fromJson returns null
                // and the toCollection call then fails. Either case reports false with retData as
                // given.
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
            authenticate { recallGetServiceList() }
            callCompletion = false
        } else if(pStatusCode != 404){
            returnVal = false
            callCompletion = true
        } else {
            returnVal = true
            callCompletion = true
        }
        if (callCompletion) {
            // The handler must be non-null whenever completion is due, or the !! throws.
            completionHandler!!(
                returnVal,
                retData
            )
        }
    }
}
