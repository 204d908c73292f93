package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Only viewDaysRestrictionsEnabled is a constructor parameter. Fields missing from the JSON stay 0
 * or false.
 */
data class MobileAppUserPermissions(
    var viewDaysRestrictionsEnabled: Boolean
) {

    // # of days in past that an employee can view
    @SerializedName("viewPastDayCount")
    var viewPastDayCount: Int = 0

    // # of days in future that an employee can view
    @SerializedName("viewFutureDayCount")
    var viewFutureDayCount: Int = 0

    @SerializedName("viewOtherUsersEnabled")
    var viewOtherUsersEnabled: Boolean = false

    @SerializedName("forceServiceDocumentEnabled")
    var forceServiceDocumentEnabled: Boolean = false
}
