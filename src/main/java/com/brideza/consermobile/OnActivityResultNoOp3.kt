/*
 * No-argument callback that performs no work when it is invoked.
 */
package com.brideza.consermobile

internal object OnActivityResultNoOp3 : (() -> Unit) {
	override fun invoke() {
	}
}
