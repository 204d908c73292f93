/*
 * When the positive button is pressed, marks the client-image warning as shown, then adds a client
 * image; other buttons do nothing.
 */
package com.brideza.consermobile

internal class AttachClientWarningHandler(val clickListener: AttachImageClickListener) : ((DialogButton) -> Unit) {
	override fun invoke(button: DialogButton) {
		if (button == DialogButton.Positive) {
			clickListener.activity.haveShownAttachImageClientWarning = true
			clickListener.activity.addImage("client")
		}
	}
}
