/*
 * Runs once the image chain has processed every URI. If any upload failed, it shows an error
 * dialog and reloads the file lists from the dialog's callback. Otherwise it reloads them right
 * away.
 */
package com.brideza.consermobile

class ProcessNextImageDone(val processNextImage: ProcessNextImage) : () -> Unit {

    override fun invoke() {
        if(processNextImage.uploadFailedCount.element > 0) {
            App.displayDialog(processNextImage.activity.getString(R.string.title_file_upload_error),
                    processNextImage.activity.getString(R.string.message_file_upload_error),
                    processNextImage.activity.getString(R.string.cancel),
                    null,
                    null,
                    {
                        // Reloading after the dialog still shows the images that did upload; the
                        // customer ID is null when the service has no customer.
                        processNextImage.activity.reloadFileList(processNextImage.activity.serviceOriginalValues._id,
                                processNextImage.activity.serviceOriginalValues.customerObjectID?._id)
                    })
        }
        else {
            processNextImage.activity.reloadFileList(processNextImage.activity.serviceOriginalValues._id,
                    processNextImage.activity.serviceOriginalValues.customerObjectID?._id)
        }
    }
}
