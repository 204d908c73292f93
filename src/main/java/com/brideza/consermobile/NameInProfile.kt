/*
 * Gson-mapped profile name and contact details, where each text field defaults to an empty string.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class NameInProfile {
    @SerializedName("firstName")
    var firstName: String = ""

    @SerializedName("middleName")
    var middleName: String = ""

    @SerializedName("lastName")
    var lastName: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("email")
    var email: String = ""

    /**
     * Stays null unless the JSON carries a phoneNumber array.
     */
    @SerializedName("phoneNumber")
    var phoneNumber: Array<PhoneNumberInName>? = null
}
