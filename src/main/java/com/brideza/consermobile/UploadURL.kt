/*
 * Gson model for an upload target: the URL, its parameters and the file GUID, all nullable.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class UploadURL {
    @SerializedName("url")
    var URL: String? = null
    @SerializedName("params")
    var params: ParamsInUploadURL? = null
    @SerializedName("fileGUID")
    var fileGUID: String? = null
}
