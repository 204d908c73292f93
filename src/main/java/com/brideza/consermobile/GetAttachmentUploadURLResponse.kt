package com.brideza.consermobile

import com.google.gson.Gson

internal class GetAttachmentUploadURLResponse: (Int, String) -> Unit
{
    // Its current value goes to the handler unchanged whenever the status is not 200 or the body
    // fails to parse.
    private var retData: UploadURL?
    private var gson: Gson
    private var recallGetAttachmentUploadURL: RecallGetAttachmentUploadURL
    private var completionHandler: (Boolean, UploadURL?) -> Unit

    /**
     * Creates an instance of GetAttachmentUploadURLResponse for the response
     * to the request issued by the method getAttachmentUploadURL
     */
    public constructor ( ret: UploadURL?, g: Gson, recall:
        RecallGetAttachmentUploadURL, completionHandler: (Boolean,
        UploadURL?) -> Unit )
    {
        this.retData = ret
        this.gson = g
        this.recallGetAttachmentUploadURL = recall
        this.completionHandler = completionHandler
    }

    override public fun invoke(code: Int, pRetVal: String)
    {
        var authorized: Boolean = false
        var isComplete: Boolean = true

        if ( code == 200 )
        {
            try
            {
                // For an empty body, Gson returns null instead of throwing, so authorized can be
                // true with a null URL.
                this.retData = this.gson.fromJson( pRetVal,
                        UploadURL::class.java)
                authorized = true
                isComplete = true
            }
            catch (e: Exception)
            {
                // A body that fails to parse still completes, with authorized false.
                isComplete = true
            }
        }
        else if ( code == 401 )
        {
            authorized = false
            isComplete = false
            authenticate(this.recallGetAttachmentUploadURL)
        }
        else
        {
            authorized = false
        }

        if (isComplete)
        {
            this.completionHandler( authorized, this.retData )
        }
    }
}
