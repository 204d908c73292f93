package com.brideza.consermobile

import com.google.gson.Gson

internal class GetAttachmentsURLForResponse: (Int, String) -> Unit
{
    private var gson: Gson
    private var retData: String?
    private var recallGetAttachmentsURLFor: RecallGetAttachmentsURLFor
    private var completionHandler: (Boolean, String?) -> Unit

    /**
     * Creates an instance of GetAttachmentsURLForResponse for the response
     * to the request issued by the method getAttachmentsURLFor
     */
    public constructor ( g: Gson, ret: String?, recall: RecallGetAttachmentsURLFor, completionHandler: (Boolean, String?) -> Unit )
    {
        this.gson = g
        this.retData = ret
        this.recallGetAttachmentsURLFor = recall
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
                // authorized becomes true before URL is read. An absent URL still reports true, with
                // retData unchanged; an empty body (Gson returns null) fails below and reports false.
                val url = this.gson.fromJson(pRetVal, FileURL::class.java)
                authorized = true
                val downloadURL = url.URL

                if ( downloadURL != null )
                {
                    this.retData = downloadURL
                }
            }
            catch (e: Exception)
            {
                authorized = false
                isComplete = true
            }
        }
        else if ( statusCode == 401 )
        {
            authorized = false
            isComplete = false
            // A 401 holds back the handler and lets authenticate repeat the request through the
            // recall.
            authenticate(this.recallGetAttachmentsURLFor)
        }
        else
        {
            authorized = false
        }

        if (isComplete)
        {
            // Failures pass retData's current value, so earlier contents can reach the handler
            // with false.
            this.completionHandler( authorized, this.retData )
        }
    }
}
