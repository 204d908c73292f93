/*
 * Lets callers toggle the nav bar, and start or stop progress with a completion callback.
 */
package com.brideza.consermobile

interface ActivityDelegate {
    fun disableNavBar()
    fun enableNavBar()
    fun startActivityProgress(completionHandler: () -> Unit)
    fun stopActivityProgress(completionHandler: () -> Unit)
}
