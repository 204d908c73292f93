/*
 * Passes the upload's success flag straight to the completion handler it was built with.
 */
package com.brideza.consermobile

class PrepareImageUploadCallback(
        val fileEntry: FileEntry,
        val confirmation: FileUploadConfirmation,
        val completionHandler: (success: Boolean) -> Unit) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        completionHandler(success)
    }
}
