/*
 * Dialog button callback that takes no action for any button pressed.
 */
package com.brideza.consermobile

internal object CompleteServiceClickedIgnoreHandler : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) {
    }
}
