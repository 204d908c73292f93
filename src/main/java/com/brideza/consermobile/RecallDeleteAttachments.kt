package com.brideza.consermobile

/**
 * Keeps the file name, identifier and handler of a deleteAttachment call, so the request can be
 * repeated after a 401.
 */
internal class RecallDeleteAttachments: () -> Unit
{
    private var fileName: String
    private var ID: String
    private var completionHandler: (Boolean, Int?) -> Unit

    /**
     * Creates an instance of Recall for repeating the deletion of an
     * attachment
     */
    public constructor ( FN: String, identifier: String, completionHandler: (Boolean, Int?) -> Unit )
    {
        this.fileName = FN
        this.ID = identifier
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method deleteAttachment
     */
    public override fun invoke()
    {
        DataSource.deleteAttachment(this.fileName, this.ID, this.completionHandler)
    }
}
