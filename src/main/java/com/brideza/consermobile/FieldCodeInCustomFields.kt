package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * How a custom field of an equipment type is shown and checked.
 */
class FieldCodeInCustomFields {
    /**
     * Matched, ignoring case, against the controlName of the equipment's values.
     */
    @SerializedName("name")
    var name: String? = null

    @SerializedName("label")
    var label: String? = null

    @SerializedName("offsetLeft")
    var offsetLeft: Int? = null

    @SerializedName("maxLength")
    var maxLength: Int? = null

    @SerializedName("required")
    var _required: Boolean? = null

    @SerializedName("userdata")
    var userdata: UserDataInCustomFields? = null
}
