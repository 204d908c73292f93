package com.brideza.consermobile

/**
 * Action with no effect: invoking it leaves all state unchanged.
 */
object BomFullScreenResultNoOp: () -> Unit {
    override fun invoke() {
        //do nothing
    }
}
