/*
 * Listener for the worksheet save error dialog; it ignores the pressed button.
 */
package com.brideza.consermobile

object WorksheetSaveErrorNoOpDialogListener : (DialogButton) -> Unit {
    override fun invoke(buttonClicked: DialogButton) = Unit
}
