/*
 * Turns one HTTP status and body into at most one call of the completion handler with an
 * EquipmentType array. On 200 the body is parsed with Gson; on 401 the stored recall object goes
 * to authenticate and nothing is reported from here.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class EquipmentTypeListForResponse(private var retData: Array<EquipmentType?>?,
                                   private val gson: Gson,
                                   private val recallGetEquipmentTypeListFor: EquipmentTypeListForRecall,
                                   private val completionHandler: (Boolean, Array<EquipmentType?>?) -> Unit): ((Int, String) -> Unit)
{
    /**
     * 404 counts as success, with retData left as it was, possibly null; any other status
     * except 200 and 401 reports failure.
     */
    override fun invoke(statusCode: Int, pRetVal: String) {
        var success: Boolean = false
        var done: Boolean = false
        if(statusCode == 200){
            try{
                // A Gson failure is caught below and reported as failure, with retData as it was
                // passed in.
                retData = gson.fromJson(pRetVal, Array<EquipmentType?>::class.java)
                success = true
                done = true
            } catch (ex: Exception){
                //TODO: LOG EXCEPTION
                done = true
            }
        } else if(statusCode == 401){
            authenticate(recallGetEquipmentTypeListFor)
            success = false
            done = false
        } else if (statusCode == 404) {
            //DO NOTHING
            success = true
            done = true
        } else {
            done = true
        }
        // Only the 401 branch leaves done false, so it is the one status that skips the handler.
        if(done){
            completionHandler(success, retData)
        }
    }
}
