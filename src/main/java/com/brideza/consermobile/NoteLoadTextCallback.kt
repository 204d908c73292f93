/*
 * Stores the loaded note text as both the original and the saved value, so the two start equal,
 * then marks the note load finished.
 */
package com.brideza.consermobile

class NoteLoadTextCallback (loadAction: NoteLoadAction): (String) -> Unit {
    val loadAction = loadAction
    override fun invoke(text: String) {
        loadAction.activity.noteOriginalValue = text
        loadAction.activity.noteSavedValue = text
        loadAction.activity.setLoadFinishedForNotes(true)
    }
}
