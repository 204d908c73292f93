package com.brideza.consermobile

/**
 * Ignores the pressed button; the dialog needs no follow-up action.
 */
object HistoryOnlyOneServiceDialogListener : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) = Unit
}
