package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Answer to a download URL request: the absolute URL of the file.
 */
class FileURL {
    @SerializedName("url")
    var URL: String? = null
}
