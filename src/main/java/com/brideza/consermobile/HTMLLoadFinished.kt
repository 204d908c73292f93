/*
 * Callback signalling that loading finished for a possibly null view.
 */
package com.brideza.consermobile

interface HTMLLoadFinished {
    fun loadFinishedFor(whichView : WhichHTMLView?)
}
