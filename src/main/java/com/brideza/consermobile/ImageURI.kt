/*
 * Callback through which an implementer receives a camera capture Uri.
 */
package com.brideza.consermobile

import android.net.Uri

interface ImageURI {
    fun setCameraImageCaptureURI(uri: Uri)
}
