/*
 * Mirrors the AssignableEmployee fields, but holds isMobile as a Boolean rather than an Int.
 */
package com.brideza.consermobile

data class AssignableEmployeeGSON (
    var _id             : String,
    var name            : String,
    var isMobile        : Boolean,
    var userName        : String,
    var userObjectID    : String
)
