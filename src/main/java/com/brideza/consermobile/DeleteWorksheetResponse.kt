/*
 * Maps the status of a deleteWorksheet request to its completion handler: true for 200, and false
 * for any code other than 401. A 401 hands the stored recall to authenticate, and the handler is
 * not called here. That recall repeats deleteWorksheet with the same worksheet ID and handler.
 */
package com.brideza.consermobile

internal class DeleteWorksheetResponse: (Int) -> Unit
{
    private var recallDeleteWorksheet: RecallDeleteWorksheet
    private var completionHandler: (Boolean) -> Unit

    /**
     * Creates an instance of DeleteWorksheetResponse for the exchange of data
     * issued by the method deleteWorksheet
     */
    public constructor ( recallDeleteWorksheet: RecallDeleteWorksheet, completionHandler: (Boolean) -> Unit)
    {
        this.recallDeleteWorksheet = recallDeleteWorksheet
        this.completionHandler = completionHandler
    }

    override public fun invoke(code: Int)
    {
        var authorized: Boolean = false
        // Every branch sets willContinue, so only the 401 branch stays silent.
        var willContinue: Boolean = false

        if (code == 200)
        {
            authorized = true
            willContinue = true
        }
        else
        {
            if (code == 401)
            {
                willContinue = false
                authenticate(this.recallDeleteWorksheet)
            }
            else
            {
                authorized = false
                willContinue = true
            }
        }

        if (willContinue)
        {
            this.completionHandler(authorized)
        }
    }
}
