package com.brideza.consermobile

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Custom field class in the equipment
 */
class CustomFieldsInEquipment {
    /**
     * Name of the field
     */
    @SerializedName("controlName")
    var controlName: String? = null

    /**
     * Value of the field, read from the raw JSON value according to the field type
     */
    @Expose(serialize = false, deserialize = false)
    var _controlValue: String? = null
        get() {
            return when {
                type == null -> null
                type?.compareTo("boolean", true) == 0 -> {
                    if (_internal_controlValue != null && !_internal_controlValue!!.isJsonNull) {
                        // Only a numeric 1 maps to "1"; any other number maps to "0".
                        val intValue = _internal_controlValue!!.asInt
                        if (intValue == 1) "1"
                        else "0"
                    } else
                        null
                }
                type?.compareTo("Date", true) == 0 -> {
                    // For every type, a JSON null reads as null.
                    if (_internal_controlValue != null && !_internal_controlValue!!.isJsonNull)
                        _internal_controlValue!!.asString
                    else
                        null
                }
                else -> {
                    if (_internal_controlValue != null && !_internal_controlValue!!.isJsonNull)
                        _internal_controlValue!!.asString
                    else
                        null
                }
            }
        }
        set(value) {
            field = value
            // The getter reads only the raw element, so the setter must update it for the new
            // value to be returned. A null value clears it.
            _internal_controlValue = value?.let { JsonPrimitive(it) }
        }

    /**
     * Kept as a raw JsonElement because its JSON form depends on type.
     */
    @SerializedName("controlValue")
    var _internal_controlValue: JsonElement? = null

    /**
     * Type of the field
     */
    @SerializedName("type")
    var type: String? = null
}
