package com.brideza.consermobile

/**
 * Holds the arguments of one confirmFileUpload call, so the same request can be issued again with
 * the same handler after a 401.
 */
internal class RecallConfirmFileUpload: () -> Unit
{
    private var confirmation: FileUploadConfirmation
    private var targetID: String
    private var fileID: String
    private var completionHandler: (Boolean) -> Unit

    /**
     * Creates an instance of Recall for repeating the confirmation of a file
     * upload
     */
    public constructor ( ack: FileUploadConfirmation, tgID: String, FID: String, completionHandler: (Boolean) -> Unit)
    {
        this.confirmation = ack
        this.targetID = tgID
        this.fileID = FID
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method confirmFileUpload
     */
    public override fun invoke()
    {
        DataSource.confirmFileUpload(this.confirmation, this.targetID, this.fileID, this.completionHandler)
    }
}
