/*
 * Passes the worksheet save result straight to its completion handler.
 */
package com.brideza.consermobile

internal class SaveWorksheetChangesCallback(
    private val completionHandler: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        completionHandler(success)
    }
}
