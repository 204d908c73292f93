/*
 * Stores the loaded memo text as both the original and the saved value, so the two start equal,
 * then marks the memo load finished.
 */
package com.brideza.consermobile

class MemoLoadTextCallback (loadAction: MemoLoadAction): (String) -> Unit {
    val loadAction = loadAction
    override fun invoke(text: String) {
        loadAction.activity.memoOriginalValue = text
        loadAction.activity.memoSavedValue = text
        loadAction.activity.setLoadFinishedForMemo(true)
    }
}
