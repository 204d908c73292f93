package com.brideza.consermobile

import android.webkit.WebView

/**
 * Second step: keeps the note and memo, then reads the BOM.
 */
class CancelEditMemoCallback (outer: CancelEditNoteCallback, note: String): (String) -> Unit {
    val outer = outer
    val note = note

    override fun invoke(memo: String) {
        getWebViewContent(outer.activity.materialPlaceholder as WebView, CancelEditBomCallback(this, memo))
    }
}
