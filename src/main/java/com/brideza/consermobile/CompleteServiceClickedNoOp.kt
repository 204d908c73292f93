/*
 * Parameterless callback that does nothing when invoked.
 */
package com.brideza.consermobile

internal object CompleteServiceClickedNoOp : () -> Unit {

    override fun invoke() {

    }
}
