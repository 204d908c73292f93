/*
 * Turns one HTTP status and body into at most one call of the completion handler with a
 * UserPermissions object. A 200 body is parsed with Gson, 401 hands the stored recall to
 * authenticate without reporting, and anything else reports failure.
 */
package com.brideza.consermobile

import com.google.gson.Gson

class GetCurrentUserPermissionsResponse(private var retData: UserPermissions?,
                                        private val gson: Gson,
                                        private val recallGetCurrentUserPermissions: GetCurrentUserPermissionsRecall,
                                        private val completionHandler: (Boolean, UserPermissions?) -> Unit) : ((Int, String) -> Unit)
{
    override fun invoke(statusCode: Int, pRetVal: String){
        var success = false
        var done = false
        if(statusCode == 200){
            try{
                // A parse error goes to the catch and is reported as failure, with retData keeping
                // its earlier value.
                retData = gson.fromJson(pRetVal, UserPermissions::class.java)
                success = true
                done = true
            } catch (ex: Exception) {
                //TODO: Log Exception
                done = true
            }
        } else if(statusCode == 401){
            // done keeps its initial false, so no result is reported for this response.
            authenticate(recallGetCurrentUserPermissions)
        } else {
            // Unlike the list responses, 404 has no branch of its own here, so it falls through
            // and counts as failure.
            done = true
        }
        if(done){
            completionHandler(success, retData)
        }
    }
}
