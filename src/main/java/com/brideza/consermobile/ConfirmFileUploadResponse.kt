/*
 * Reports the outcome of a confirmFileUpload request from its status code alone, and the body is
 * ignored. A 200 calls the completion handler with true. A 401 passes the stored recall to
 * authenticate and reports nothing. Any other code reports false.
 */
package com.brideza.consermobile

internal class ConfirmFileUploadResponse: (Int, String) -> Unit
{
    private var recallConfirmFileUpload: RecallConfirmFileUpload
    private var completionHandler: (Boolean) -> Unit

    /**
     * Creates an instance of ConfirmFileUploadResponse for the response
     * to the request issued by the method confirmFileUpload
     */
    public constructor ( recallConfirmFileUpload: RecallConfirmFileUpload, completionHandler: (Boolean) -> Unit)
    {
        this.recallConfirmFileUpload = recallConfirmFileUpload
        this.completionHandler = completionHandler
    }

    override public fun invoke(code: Int, body: String)
    {
        var authorized: Boolean = false
        var willContinue: Boolean = false

        if ( code == 200 )
        {
            authorized = true
            willContinue = true
        }
        else
        {
            if (code == 401)
            {
                willContinue = false
                // The handler is not called on this path. The recall holds the same handler, so a
                // repeated confirmFileUpload can report later.
                authenticate(this.recallConfirmFileUpload)
            }
            else
                willContinue = true
        }

        if (willContinue)
        {
            this.completionHandler(authorized)
        }
    }
}
