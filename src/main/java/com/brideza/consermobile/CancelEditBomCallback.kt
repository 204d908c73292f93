package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

class CancelEditBomCallback (outer: CancelEditMemoCallback, memo: String): (String) -> Unit {
    val outer = outer
    val memo = memo

    override fun invoke(bom: String) {
        // All three texts are now read. Leave without asking only if getEdits returns null and
        // every pending file and worksheet list is empty.
        if (outer.outer.activity.getEdits(outer.note, memo, bom) == null &&
            outer.outer.activity.serviceFileToBeAddedList.isNotEmpty() == false &&
            outer.outer.activity.serviceFileToBeDeletedList.isNotEmpty() == false &&
            outer.outer.activity.clientFileToBeAddedList.isNotEmpty() == false &&
            outer.outer.activity.clientFileToBeDeletedList.isNotEmpty() == false &&
            outer.outer.activity.worksheetToBeAddedList.isNotEmpty() == false &&
            outer.outer.activity.worksheetToBeDeletedList.isNotEmpty() == false) {

            // Temporary images are removed before finishing, because nothing will save them.
            outer.outer.activity.deleteTmpImageFiles()

            val intent = Intent()
            outer.outer.activity.setResult(Activity.RESULT_CANCELED, intent)
            outer.outer.activity.finish()
        } else {
            val title = outer.outer.activity.getString(R.string.title_cancel_changes)
            val question = outer.outer.activity.getString(R.string.question_cancel_changes)
            val yes = outer.outer.activity.getString(R.string.yes)
            val no = outer.outer.activity.getString(R.string.no)

            // Any pending change asks first, and CancelEditDialogCallback handles the answer.
            App.displayDialog(title, question, yes, no, null, CancelEditDialogCallback(this))
        }
    }
}
