package com.brideza.consermobile

class MemoLoadTextCallback (outer: MemoLoadAction): (String) -> Unit {
    val outer = outer
    /**
     * Both copies start from the same text, then the memo is marked loaded.
     */
    override fun invoke(text: String) {
        outer.activity.memoOriginalValue = text
        outer.activity.memoSavedValue = text
        outer.activity.setLoadFinishedForMemo(true)
    }
}
