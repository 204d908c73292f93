/*
 * Gson model of one recorded position; whenValue takes the JSON "when" key, since when is a Kotlin
 * keyword.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

data class GeoPos (
    @SerializedName("id")
    var id : Int,
    @SerializedName("when")
    var whenValue : String,
    @SerializedName("employeeID")
    var employeeID : String,
    @SerializedName("longitude")
    var longitude : Double,
    @SerializedName("latitude")
    var latitude : Double
)
