/*
 * Dialog button handler with an empty body, so it ignores every button.
 */
package com.brideza.consermobile

object OptionsItemDialogHandler : (DialogButton) -> Unit {
	override fun invoke(button: DialogButton) {

	}
}
