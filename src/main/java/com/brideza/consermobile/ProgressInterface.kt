/*
 * Contract for starting and stopping progress, each with a completion callback.
 */
package com.brideza.consermobile

interface ProgressInterface {
    fun startProgress(showProgress: Boolean = true, completionHandler:() -> Unit)
    fun stopProgress(showProgress: Boolean = true, completionHandler:() -> Unit)
}
