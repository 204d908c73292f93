/*
 * Completion callback with an empty body, so calling it does nothing.
 */
package com.brideza.consermobile

internal object LoadFinishedNoOp2 : (() -> Unit) {
	override fun invoke() {
	}
}
