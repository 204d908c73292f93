/*
 * Turns the status of a deleteAttachment request into a call to its completion handler with an
 * authorized flag and the status code as received. Callers can therefore tell a 404 from a 500
 * even though both report false. A 401 instead hands the stored recall to authenticate and reports
 * nothing.
 */
package com.brideza.consermobile

internal class DeleteAttachmentResponse: (Int) -> Unit
{
    private var recallDeleteAttachments: RecallDeleteAttachments
    private var completionHandler: (Boolean, Int) -> Unit

    /**
     * Creates an instance of DeleteAttachmentResponse for the response
     * to the request issued by the method deleteAttachment
     */
    public constructor ( recallDA: RecallDeleteAttachments, completionHandler: (Boolean, Int) -> Unit )
    {
        this.recallDeleteAttachments = recallDA
        this.completionHandler = completionHandler
    }

    override public fun invoke(statusCode: Int)
    {
        var authorized: Boolean
        // Starts true, so every status except 401 reaches the handler.
        var willContinue: Boolean = true

        if ( statusCode == 200 )
        {
            authorized = true
        }
        else
        {
            if (statusCode == 401)
            {
                authorized = false
                willContinue = false
                authenticate(this.recallDeleteAttachments)
            }
            else
                authorized = false
        }

        if (willContinue)
        {
            this.completionHandler(authorized, statusCode)
        }
    }
}
