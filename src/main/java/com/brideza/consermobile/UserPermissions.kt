/*
 * Mutable data class wrapping the mobile app user permissions.
 */
package com.brideza.consermobile

data class UserPermissions(
    var mobileAppUser : MobileAppUserPermissions
)
