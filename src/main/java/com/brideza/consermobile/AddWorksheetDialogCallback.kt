/*
 * Dialog callback for adding a worksheet that ignores whichever button is pressed.
 */
package com.brideza.consermobile

object AddWorksheetDialogCallback : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) {
        // do nothing
    }
}
