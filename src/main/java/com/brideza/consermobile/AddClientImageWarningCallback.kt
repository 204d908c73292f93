/*
 * Reacts to the client-image warning dialog: only the positive button sets the shown flag and adds
 * the image, and other buttons leave the warning to reappear.
 */
package com.brideza.consermobile

class AddClientImageWarningCallback(clickListener: AddClientImageClickListener): (DialogButton) -> Unit {
    val clickListener = clickListener
    override fun invoke(which: DialogButton) {
        if(which == DialogButton.Positive) {
            clickListener.activity.haveShownAttachImageClientWarning = true
            clickListener.activity.addImage("client")
        }
    }
}
