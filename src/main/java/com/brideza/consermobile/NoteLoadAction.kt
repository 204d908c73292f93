package com.brideza.consermobile

import android.webkit.WebView

/**
 * Reads the note WebView once, and the callback records the starting text.
 */
class NoteLoadAction (activity: EditServiceActivity): () -> Unit {
    val activity = activity
    override fun invoke() {
        getWebViewContent(activity.notePlaceholder as WebView, NoteLoadTextCallback(this))
    }
}
