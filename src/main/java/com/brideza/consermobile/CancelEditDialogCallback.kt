/*
 * Handles the discard-changes dialog: confirming deletes temporary images and closes the activity
 * with a cancelled result, and any other button keeps the user editing.
 */
package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

class CancelEditDialogCallback (bomCallback: CancelEditBomCallback): (DialogButton) -> Unit {
    val bomCallback = bomCallback
    override fun invoke(which: DialogButton) {
        if (which == DialogButton.Positive) {
            bomCallback.memoCallback.noteCallback.activity.deleteTmpImageFiles()

            val intent = Intent()
            bomCallback.memoCallback.noteCallback.activity.setResult(Activity.RESULT_CANCELED, intent)
            bomCallback.memoCallback.noteCallback.activity.finish()
        } else {
            // Turns the menu back on so the user can carry on editing.
            bomCallback.memoCallback.noteCallback.activity.setMenuEnable(true)
        }
    }
}
