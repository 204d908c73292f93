/*
 * Starts reading the note placeholder's web view text and hands the result to
 * NoteLoadTextCallback.
 */
package com.brideza.consermobile

class NoteLoadAction (activity: EditServiceActivity): () -> Unit {
    val activity = activity
    override fun invoke() {
        getWebViewContent(activity.notePlaceholder, NoteLoadTextCallback(this))
    }
}
