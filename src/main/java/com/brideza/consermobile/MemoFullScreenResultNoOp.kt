package com.brideza.consermobile

/**
 * Action with no effect: invoking it leaves all state unchanged.
 */
object MemoFullScreenResultNoOp: () -> Unit {
    override fun invoke() {
        //do nothing
    }
}
