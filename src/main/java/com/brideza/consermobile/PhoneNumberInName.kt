/*
 * Gson-mapped phone entry inside a profile name, with every field defaulting to an empty string.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class PhoneNumberInName {
    @SerializedName("title")
    var title: String = ""

    @SerializedName("number")
    var number: String = ""

    /**
     * The JSON key extension maps to ext.
     */
    @SerializedName("extension")
    var ext: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("country")
    var country: String = ""
}
