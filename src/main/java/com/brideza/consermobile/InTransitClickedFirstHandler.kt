/*
 * Dialog button handler that does nothing for any button.
 */
package com.brideza.consermobile

internal object InTransitClickedFirstHandler : ((DialogButton) -> Unit) {
	override fun invoke(button: DialogButton) {
	}
}
