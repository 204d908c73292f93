package com.brideza.consermobile

/**
 * Action with no effect: invoking it leaves all state unchanged.
 */
object NoteFullScreenResultNoOp: () -> Unit {
    override fun invoke() {
        //do nothing
    }
}
