/*
 * Starts reading the memo placeholder's web view text and hands the result to
 * MemoLoadTextCallback.
 */
package com.brideza.consermobile

class MemoLoadAction (activity: EditServiceActivity): () -> Unit {
    val activity = activity
    override fun invoke() {
        getWebViewContent(activity.memoPlaceholder, MemoLoadTextCallback(this))
    }
}
