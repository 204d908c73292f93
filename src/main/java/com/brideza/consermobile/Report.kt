package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * A report template, e.g. a worksheet model.
 */
class Report {
    @SerializedName("_id")
    var _id: String? = null

    @SerializedName("title")
    var title: String? = null
}
