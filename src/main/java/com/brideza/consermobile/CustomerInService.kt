package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Customer information in a service
 */
class CustomerInService {
    /**
     * Id of the customer
     */
    @SerializedName("_id")
    var _id: String? = null

    /**
     * Profile of the customer
     */
    @SerializedName("profile")
    var profile: ProfileInCustomer? = null
}
