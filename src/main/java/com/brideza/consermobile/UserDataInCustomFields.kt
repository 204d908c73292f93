/*
 * Gson model with one nullable integer read from "numberDecimal".
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class UserDataInCustomFields {
    @SerializedName("numberDecimal")
    var numberDecimal: Int? = null
}
