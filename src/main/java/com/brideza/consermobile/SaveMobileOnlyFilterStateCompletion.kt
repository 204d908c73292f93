/*
 * Forwards its invocation to the wrapped handler and does nothing else.
 */
package com.brideza.consermobile

class SaveMobileOnlyFilterStateCompletion(private val completionHandler: (() -> Unit)) : () -> Unit {

    override fun invoke() {
        completionHandler.invoke()
    }
}
