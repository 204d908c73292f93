/*
 * Comparison that returns false for every previous value given.
 */
package com.brideza.consermobile

internal object HistoryPreviousValueComparison : ((String) -> Boolean) {
	override fun invoke(previousValue: String): Boolean {
		return false
	}
}
