package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

class CancelEditDialogCallback (outer: CancelEditBomCallback): (DialogButton) -> Unit {
    val outer = outer
    override fun invoke(which: DialogButton) {
        // Positive discards the edits the same way the no-change path does.
        if (which == DialogButton.Positive) {
            outer.outer.outer.activity.deleteTmpImageFiles()

            val intent = Intent()
            outer.outer.outer.activity.setResult(Activity.RESULT_CANCELED, intent)
            outer.outer.outer.activity.finish()
        } else {
            // Any other button stays on the screen and re-enables the menu.
            outer.outer.outer.activity.setMenuEnable(true)
        }
    }
}
