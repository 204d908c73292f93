/*
 * Starts the cancel-edit chain: given the note text, it reads the memo placeholder next and
 * carries the note forward.
 */
package com.brideza.consermobile

class CancelEditNoteCallback (activity: EditServiceActivity): (String) -> Unit {
    val activity = activity
    override fun invoke(note: String) {
        getWebViewContent(activity.memoPlaceholder, CancelEditMemoCallback(this, note))
    }
}
