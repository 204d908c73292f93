/*
 * Starts a service-history lookup for this client and hands the results to
 * HistoryServicesCallback.
 */
package com.brideza.consermobile

internal class HistoryClickedAction(val activity: ServiceDetailActivity, val clientID: String) : (() -> Unit) {
	override fun invoke() {
		DataSource.getServiceHistory(clientID, HistoryServicesCallback(this))
	}
}
