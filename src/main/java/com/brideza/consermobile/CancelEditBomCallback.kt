/*
 * Final step of the cancel-edit chain: after the note and memo were read, it receives the
 * materials text and decides whether the activity can close without asking. With no text edits and
 * every file and worksheet add and delete list empty, it deletes temporary images and finishes
 * with a cancelled result. Otherwise it asks the user to confirm discarding the changes.
 */
package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

class CancelEditBomCallback (memoCallback: CancelEditMemoCallback, memo: String): (String) -> Unit {
    val memoCallback = memoCallback
    val memo = memo

    override fun invoke(bom: String) {
        // A null from getEdits counts as no text changes, and any non-empty pending list also
        // forces the confirmation dialog.
        if (memoCallback.noteCallback.activity.getEdits(memoCallback.note, memo, bom) == null &&
            memoCallback.noteCallback.activity.serviceFileToBeAddedList.isNotEmpty() == false &&
            memoCallback.noteCallback.activity.serviceFileToBeDeletedList.isNotEmpty() == false &&
            memoCallback.noteCallback.activity.clientFileToBeAddedList.isNotEmpty() == false &&
            memoCallback.noteCallback.activity.clientFileToBeDeletedList.isNotEmpty() == false &&
            memoCallback.noteCallback.activity.worksheetToBeAddedList.isNotEmpty() == false &&
            memoCallback.noteCallback.activity.worksheetToBeDeletedList.isNotEmpty() == false) {

            memoCallback.noteCallback.activity.deleteTmpImageFiles()

            val intent = Intent()
            memoCallback.noteCallback.activity.setResult(Activity.RESULT_CANCELED, intent)
            memoCallback.noteCallback.activity.finish()
        } else {
            val title = memoCallback.noteCallback.activity.getString(R.string.title_cancel_changes)
            val question = memoCallback.noteCallback.activity.getString(R.string.question_cancel_changes)
            val yes = memoCallback.noteCallback.activity.getString(R.string.yes)
            val no = memoCallback.noteCallback.activity.getString(R.string.no)

            App.displayDialog(title, question, yes, no, null, CancelEditDialogCallback(this))
        }
    }
}
