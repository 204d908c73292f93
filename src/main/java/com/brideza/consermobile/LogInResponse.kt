/*
 * Holds a login reply's status string and the target to redirect to.
 */
package com.brideza.consermobile

data class LogInResponse(
    var retStatus: String,
    var redirectTo: String
)
