/*
 * Runs the wrapped status change only for the positive dialog button; other buttons do nothing.
 */
package com.brideza.consermobile

internal class ChangeServiceStatusConfirm(private val changeToThisStatus: ChangeServiceStatusAction)
    : (DialogButton) -> Unit {

    override fun invoke(buttonClicked: DialogButton) {
        if (buttonClicked == DialogButton.Positive)
            changeToThisStatus()
    }
}
