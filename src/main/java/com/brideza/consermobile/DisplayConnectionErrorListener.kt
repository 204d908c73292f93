/*
 * Dialog button listener that runs its completion handler, whichever button was pressed.
 */
package com.brideza.consermobile

class DisplayConnectionErrorListener(private val completionHandler: () -> Unit) : (DialogButton) -> Unit  {
    override fun invoke(dialogButton: DialogButton) {
        this.completionHandler()
    }
}
