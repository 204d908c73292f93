/*
 * Button handler whose invoke ignores the pressed button and does nothing.
 */
package com.brideza.consermobile

object StartServiceFirstButtonHandler : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) {
    }
}
