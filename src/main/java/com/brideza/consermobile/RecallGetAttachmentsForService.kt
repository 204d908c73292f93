package com.brideza.consermobile

/**
 * Keeps the object ID and handler of a getAttachmentsFor call, so the request can be reissued
 * after a 401.
 */
internal class RecallGetAttachmentsForService: () -> Unit
{
    private var objectID: String
    private var completionHandler: (Boolean, Array<FileEntry>?) -> Unit

    /**
     * Creates an instance of Recall for repeating the request of the
     * attachments of an object
     */
    public constructor ( objID: String, completionHandler: (Boolean, Array<FileEntry>?) -> Unit )
    {
        this.objectID = objID
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method getAttachmentsFor
     */
    public override fun invoke()
    {
        DataSource.getAttachmentsFor(this.objectID, this.completionHandler)
    }
}
