/*
 * Delivers raw bytes to the completion handler: 200 passes the body through unparsed, 401 hands
 * the recall to authenticate without calling the handler, and any other status reports failure
 * with retData as constructed.
 */
package com.brideza.consermobile

class FileObjectResponse( private var retData: ByteArray?,
                          private val recallGetFileObject: FileObjectRecall,
                          private val completionHandler: (Boolean, ByteArray?) -> Unit): ((Int, ByteArray) -> Unit) {
    override fun invoke(statusCode: Int, pRetValue: ByteArray) {
        var success = false
        var done = false
        if(statusCode == 200){
            retData = pRetValue
            success = true
            done = true
        } else if(statusCode == 401){
            authenticate(recallGetFileObject)
        } else {
            done = true
        }
        if(done){
            completionHandler(success, retData)
        }
    }


}
