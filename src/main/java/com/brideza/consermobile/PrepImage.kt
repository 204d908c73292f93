/*
 * Turns a picked image URI into an upload. It decodes the bitmap, resizes it using the image's
 * rotation, and writes an upload file into the app cache. It then sends that file to either the
 * service or its customer, depending on forType. The completion handler gets the upload result
 * through PrepareImageUploadCallback, or false when there is no target ID.
 */
package com.brideza.consermobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

class PrepImage(val activity: ServiceDetailActivity,
                val forType: String) : (Uri, (Boolean) -> Unit) -> Unit {
        override fun invoke(imageUri: Uri, completionHandler: (success: Boolean) -> Unit) {
            val originalBitmap = activity.contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }
            // When App.context or its cache dir is null, the whole block is skipped and
            // completionHandler is not called.
            App.context?.cacheDir?.let { cacheDir ->
                originalBitmap
                        .let { attachmentBitmap: Bitmap ->
                            resizeTo800x600(attachmentBitmap, getImageRotation(imageUri, activity.contentResolver))
                        }
                        .let { resizedBitmap: Bitmap ->
                            prepareImageForUpload(resizedBitmap, cacheDir)
                        }
                        .let { imageFileEntry: FileEntry ->
                            // Service uploads attach to the service, everything else to the customer
                            val objectID: String? = if (forType == "service") {
                                activity.serviceOriginalValues._id
                            }
                            else {
                                activity.serviceOriginalValues.customerObjectID?._id
                            }

                            val fileUploadConfirmation = FileUploadConfirmation()
                            // Throws NullPointerException if the prepared entry has no name or
                            // size.
                            fileUploadConfirmation.name = imageFileEntry.name!!
                            fileUploadConfirmation.fileSize = imageFileEntry.size!!
                            // A missing target ID reports failure without uploading; in the
                            // ProcessNextImage chain this counts as one failed upload.
                            if(null == objectID) {
                                completionHandler(false)
                            }
                            else {
                                DataSource.uploadAttachment(
                                        App.context?.cacheDir!!,
                                        imageFileEntry.serverName!!,
                                        objectID,
                                        fileUploadConfirmation,
                                        PrepareImageUploadCallback(imageFileEntry, fileUploadConfirmation, completionHandler))
                            }
                        }
            }
        }
    }
