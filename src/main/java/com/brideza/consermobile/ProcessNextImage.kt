package com.brideza.consermobile

import android.net.Uri
import kotlin.jvm.internal.Ref

/**
 * nextImageIndex and uploadFailedCount are shared mutable counters, so every callback in the
 * chain sees the same position and failure total.
 */
class ProcessNextImage(
        val activity: ServiceDetailActivity,
        private val nextImageIndex: Ref.IntRef,
        private val uris: ArrayList<Uri>,
        private val prepImage: PrepImage,
        val uploadFailedCount: Ref.IntRef) : () -> Unit {

    // Uploads the images one after another; finishes once all of them are processed
    override fun invoke() {
        if(nextImageIndex.element < uris.size) {
            val imageUri = uris[nextImageIndex.element]
            // The index advances before the upload so the callback's re-entry moves on to the next
            // URI.
            ++nextImageIndex.element
            prepImage(imageUri, UploadResultCallback(this))
        }
        else {
            // This runs once, after the last image. The progress indicator stops first and then
            // the summary runs.
            activity.stopActivityProgress(ProcessNextImageDone(this))
        }
    }
}
