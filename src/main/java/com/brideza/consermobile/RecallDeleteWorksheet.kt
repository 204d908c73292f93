package com.brideza.consermobile

/**
 * Keeps the worksheet ID and handler of a deleteWorksheet call, so the request can be repeated
 * after a 401.
 */
internal class RecallDeleteWorksheet: () -> Unit
{
    private var worksheetID: String
    private var completionHandler: (Boolean) -> Unit

    /**
     * Creates an instance of Recall for the exchange request to delete a
     * worksheet
     */
    public constructor ( worksheet: String, completionHandler: (Boolean) -> Unit )
    {
        this.worksheetID = worksheet
        this.completionHandler = completionHandler
    }

    /**
     * Recalls the method deleteWorksheet
     */
    public override fun invoke()
    {
        DataSource.deleteWorksheet(this.worksheetID, this.completionHandler)
    }
}
