/*
 * Counts a failed upload on the shared counter, then calls ProcessNextImage for the next image.
 */
package com.brideza.consermobile

class UploadResultCallback(private val processNextImage: ProcessNextImage) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if(!success) {
            ++processNextImage.uploadFailedCount.element
        }
        processNextImage()
    }
}
