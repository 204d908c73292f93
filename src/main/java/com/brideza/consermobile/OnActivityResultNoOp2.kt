/*
 * Empty no-argument callback, so calling it changes nothing.
 */
package com.brideza.consermobile

internal object OnActivityResultNoOp2 : (() -> Unit) {
	override fun invoke() {
	}
}
