package com.brideza.consermobile

import com.google.gson.Gson

class ServiceByIdResponse(
        private var retData: Service?,
        private val gson: Gson,
        private val recallGetServiceByID: ServiceByIdRecall,
        private val completionHandler: (Boolean, Service?) -> Unit): ((Int, String) -> Unit)
{
    /**
     * Unlike the list responses, 404 falls to the last branch and is reported as failure.
     */
    override fun invoke(statusCode: Int, data: String) {
        var success = false
        var done = false

        if(statusCode == 200) {
            try {
                // On a parse error the handler gets false and retData keeps its earlier value.
                retData = gson.fromJson(data, Service::class.java)
                success = true
                done = true
            }
            catch (ex: Exception) {
                //TODO: Log Exception
                done = true
            }
        }
        else if(statusCode == 401) {
            // The handler is not called here; the recall carries it for the repeated request.
            authenticate(recallGetServiceByID)
            done = false
        }
        else {
            //Something happened, not sure what, so not doing anything for now.
            done = true
        }
        if(done) {
            // TODO: return error somehow
            completionHandler(success, retData)
        }
    }
}
