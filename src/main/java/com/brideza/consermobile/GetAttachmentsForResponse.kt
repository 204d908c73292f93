package com.brideza.consermobile

import com.google.gson.Gson

internal class GetAttachmentsForResponse: (Int, String) -> Unit
{
    private var retData: Array<FileEntry>?
    private var gson: Gson
    private var recallGetAttachmentsForService: RecallGetAttachmentsForService
    private var completionHandler: (Boolean, Array<FileEntry>?) -> Unit

    /**
     * Creates an instance of GetAttachmentsForResponse for the response
     * to the request issued by the method getAttachmentsFor
     */
    public constructor ( ret: Array<FileEntry>?, g: Gson, recall: RecallGetAttachmentsForService, completionHandler: (Boolean, Array<FileEntry>?) -> Unit )
    {
        this.retData = ret
        this.gson = g
        this.recallGetAttachmentsForService = recall
        this.completionHandler = completionHandler
    }

    override public fun invoke(statusCode: Int, pRetVal: String)
    {
        var authorized: Boolean = false
        var isComplete: Boolean = true

        if ( statusCode == 200 )
        {
            try
            {
                // For an empty body, Gson returns null instead of throwing, so a 200 can report
                // true with no entries.
                this.retData = this.gson.fromJson(pRetVal, Array<FileEntry>::class.java)
                authorized = true
            }
            catch (e: Exception) {}
        }
        else if ( statusCode == 401 )
        {
            authorized = false
            isComplete = false
            // A 401 holds back the handler; authenticate receives the recall to repeat the
            // request.
            authenticate(this.recallGetAttachmentsForService)
        } else if (statusCode == 404){
                // No attachments found; reported as success
                authorized = true
                isComplete = true
        }
        else
        {
            authorized = false
        }

        // A parse failure, a 404 and other statuses all pass retData unchanged, so a 404
        // delivers whatever the caller stored there.
        if (isComplete)
        {
            this.completionHandler( authorized, this.retData )
        }
    }
}
