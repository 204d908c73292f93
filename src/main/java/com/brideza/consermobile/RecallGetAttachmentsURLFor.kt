package com.brideza.consermobile

/**
 * Stores the object ID, file ID and handler of a getAttachmentsURLFor call, so the request can be
 * repeated after a 401.
 */
internal class RecallGetAttachmentsURLFor: () -> Unit
{
    private var objectID: String
    private var fileID: String
    private var completionHandler: (Boolean, String?) -> Unit

    /**
     * Creates an instance of Recall for repeating the request of an
     * attachment URL
     */
    public constructor ( objID: String, fID: String, completionHandler: (Boolean, String?) -> Unit )
    {
        this.objectID = objID
        this.fileID = fID
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method getAttachmentsURLFor
     */
    public override fun invoke()
    {
        DataSource.getAttachmentsURLFor( this.objectID, this.fileID, this.completionHandler )
    }
}
