package com.brideza.consermobile

/**
 * Holds only the handler, since getAttachmentUploadURL takes no other arguments; it is used to
 * repeat the request after a 401.
 */
internal class RecallGetAttachmentUploadURL: () -> Unit
{
    private var completionHandler: (Boolean, UploadURL?) -> Unit

    /**
     * Creates an instance of Recall for repeating the request of an
     * attachment upload URL
     */
    public constructor ( completionHandler: (Boolean, UploadURL?) -> Unit )
    {
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method getAttachmentUploadURL
     */
    public override fun invoke()
    {
        DataSource.getAttachmentUploadURL( this.completionHandler)
    }
}
