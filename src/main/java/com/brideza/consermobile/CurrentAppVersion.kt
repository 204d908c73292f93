/*
 * Holds OS name, OS version and app version, mapped to JSON keys by Gson.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

data class CurrentAppVersion (
    @SerializedName("os")
    var os: String,

    @SerializedName("osVersion")
    var osVersion: String,

    @SerializedName("mobileVersion")
    var mobileVersion: String
)
