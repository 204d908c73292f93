package com.brideza.consermobile

class AddClientImageWarningCallback(outer: AddClientImageClickListener): (DialogButton) -> Unit {
    val outer = outer
    override fun invoke(which: DialogButton) {
        // Cancel or any other button adds nothing and keeps the warning pending.
        if(which == DialogButton.Positive) {
            outer.activity.haveShownAttachImageClientWarning = true
            outer.activity.addImage("client")
        }
    }
}
