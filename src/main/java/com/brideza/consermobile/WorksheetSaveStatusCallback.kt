package com.brideza.consermobile

class WorksheetSaveStatusCallback(val action: WorksheetSaveAction) : (Boolean, Int) -> Unit {
    /**
     * uploadStatus is not used. The result is handled only after the progress indicator stops.
     */
    override fun invoke(saveStatus: Boolean, uploadStatus: Int) {
        // the first parameter keeps its default value
        this.action.callback.activity!!.stopProgress { WorksheetSaveCompletionAction(this, saveStatus)() }
    }
}
