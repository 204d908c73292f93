/*
 * No-argument callback that does no work when it is invoked.
 */
package com.brideza.consermobile

internal object LoadFinishedNoOp3 : (() -> Unit) {
	override fun invoke() {
	}
}
