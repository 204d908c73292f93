package com.brideza.consermobile

class NoteLoadTextCallback (outer: NoteLoadAction): (String) -> Unit {
    val outer = outer
    /**
     * Both copies start from the same text, then notes are marked loaded.
     */
    override fun invoke(text: String) {
        outer.activity.noteOriginalValue = text
        outer.activity.noteSavedValue = text
        outer.activity.setLoadFinishedForNotes(true)
    }
}
