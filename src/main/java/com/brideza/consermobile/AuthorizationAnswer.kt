/*
 * Holds the Gson-mapped authorization reply: an access time span plus an integer authorized flag.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

data class AuthorizationAnswer(
    @SerializedName("accessTimeSpan")
    var accessTimeSpan: Int,
    @SerializedName("authorized")
    var authorized: Int
    )
