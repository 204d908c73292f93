/*
 * Button handler for the open-service error dialog, which does nothing for any button.
 */
package com.brideza.consermobile

internal object OpenServiceErrorDismissed : ((DialogButton) -> Unit) {
	override fun invoke(button: DialogButton) {
	}
}
