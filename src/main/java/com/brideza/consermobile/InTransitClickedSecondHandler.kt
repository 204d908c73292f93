/*
 * Button handler with an empty body, so every button is ignored.
 */
package com.brideza.consermobile

internal object InTransitClickedSecondHandler : ((DialogButton) -> Unit) {
	override fun invoke(button: DialogButton) {
	}
}
