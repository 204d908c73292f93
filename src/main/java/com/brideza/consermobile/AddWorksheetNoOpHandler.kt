/*
 * Dialog button callback that ignores whichever button was pressed.
 */
package com.brideza.consermobile

internal object AddWorksheetNoOpHandler : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) {
    }
}
