package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Body of an upload confirmation: the name the file is shown under and its size in bytes.
 */
class FileUploadConfirmation {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("fileSize")
    var fileSize: Long = 0
}
