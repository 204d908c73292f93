/*
 * Dialog button handler for failure warnings that ignores whichever button is pressed.
 */
package com.brideza.consermobile

internal object WarnUserOfFailureCallback : (DialogButton) -> Unit {
    override fun invoke(button: DialogButton) {}
}
