/*
 * Second link in the cancel-edit chain: it holds the note text, receives the memo text, then reads
 * the materials text and passes both on.
 */
package com.brideza.consermobile

class CancelEditMemoCallback (noteCallback: CancelEditNoteCallback, note: String): (String) -> Unit {
    val noteCallback = noteCallback
    val note = note

    override fun invoke(memo: String) {
        getWebViewContent(noteCallback.activity.materialPlaceholder, CancelEditBomCallback(this, memo))
    }
}
