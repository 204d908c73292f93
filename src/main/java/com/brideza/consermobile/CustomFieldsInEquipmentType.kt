package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Custom field class in the equipment type
 */
class CustomFieldsInEquipmentType {
    /**
     * "label", "checkbox", "calendar", "numeric" or "input"
     */
    @SerializedName("fieldType")
    var fieldType: String? = null

    @SerializedName("fieldCode")
    var fieldCode: FieldCodeInCustomFields? = null
}
