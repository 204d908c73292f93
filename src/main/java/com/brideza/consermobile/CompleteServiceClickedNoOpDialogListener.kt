/*
 * Dialog button listener that ignores whichever button is pressed.
 */
package com.brideza.consermobile

object CompleteServiceClickedNoOpDialogListener : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) = Unit
}
