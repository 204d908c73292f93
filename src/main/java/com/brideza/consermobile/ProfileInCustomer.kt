/*
 * Gson model of a customer profile. The names and phone-number arrays stay null when absent;
 * company and country default to empty strings.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class ProfileInCustomer {

    @SerializedName("name")
    var names:Array<NameInProfile>? = null

    @SerializedName("phoneNumber")
    var phoneNumbers:Array<PhoneNumberInName>? = null

    @SerializedName("company")
    var company:String = ""

    @SerializedName("country")
    var country:String = ""

}
