/*
 * Second step of DataSource.uploadAttachment. It receives the upload target, reads the file from
 * disk and uploads it. On 200 or 201 it confirms the file with confirmFileUpload, whose result
 * reaches completionHandler. If the upload target is missing or the upload fails, it calls
 * completionHandler(false).
 */
package com.brideza.consermobile

import java.io.File

internal class UploadAttachmentHandler (private val fileDir: File,
                                        private val fileName: String,
                                        private val confirmation: FileUploadConfirmation,
                                        private val ID: String,
                                        private val completionHandler: (Success: Boolean)->Unit):(Boolean, UploadURL?)->Unit {
    override fun invoke(success: Boolean, uploadURL: UploadURL?) {
        if (success && uploadURL != null) {
            // Read file
            val file = File(fileDir, fileName)
            // readBytes loads the whole file into memory and throws if the file cannot be read,
            // for example when it does not exist.
            val jpgImage = file.readBytes()
            // Upload to the cloud
            DataSource.uploadJPGObject( uploadURL, jpgImage)  { statusCode ->
                if (statusCode == 200 || statusCode == 201) {
                    // Send confirmation to the server
                    DataSource.confirmFileUpload( confirmation, ID, uploadURL.fileGUID!!, completionHandler)
                }
                else {
                    // Call completion handler
                    completionHandler(false)
                }
            }
        }
        else {
            // Call completion handler
            completionHandler(false)
        }
    }
}
