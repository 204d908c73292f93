package com.brideza.consermobile

/**
 * Ignores the pressed button; the dialog needs no follow-up action.
 */
object HistoryClickedSecondNoOpDialogListener : (DialogButton) -> Unit {
    override fun invoke(it: DialogButton) = Unit
}
