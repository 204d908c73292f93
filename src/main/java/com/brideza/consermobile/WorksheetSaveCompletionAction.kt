/*
 * Runs after the progress indicator stops, and chooses its action by the save result. A failed
 * save shows an error dialog whose only Cancel button is ignored. A successful save reloads the
 * activity's worksheet list for the current service.
 */
package com.brideza.consermobile

class WorksheetSaveCompletionAction(private val status: WorksheetSaveStatusCallback, private val saveStatus: Boolean) : () -> Unit  {
    override fun invoke() {
        if (!this.saveStatus) {
            App.displayDialog(this.status.action.callback.activity!!.getString(R.string.title_file_upload_error), this.status.action.callback.activity!!.getString(R.string.message_file_upload_error), this.status.action.callback.activity!!.getString(R.string.cancel), null, null, WorksheetSaveErrorNoOpDialogListener)
        } else {
            this.status.action.callback.activity!!.reloadWorksheetList(this.status.action.callback.activity!!.serviceOriginalValues._id)
        }
    }
}
