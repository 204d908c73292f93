/*
 * Packages the current-user permissions request as a no-argument function that reissues it with
 * the same handler.
 */
package com.brideza.consermobile

class GetCurrentUserPermissionsRecall(private val completionHandler: (Boolean, UserPermissions?) -> Unit) : (() -> Unit) {
    override fun invoke() {
        DataSource.getCurrentUserPermissions(completionHandler)
    }
}
