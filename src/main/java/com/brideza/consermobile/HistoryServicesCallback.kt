/*
 * Drops null services, treating a null list as empty, and passes them to HistoryServicesResultTask
 * through stopActivityProgress.
 */
package com.brideza.consermobile

internal class HistoryServicesCallback(val historyAction: HistoryClickedAction) : ((Boolean, ArrayList<Service?>?) -> Unit) {
	override fun invoke(result: Boolean, services: ArrayList<Service?>?) {
		historyAction.activity.stopActivityProgress(HistoryServicesResultTask(this@HistoryServicesCallback, result, ArrayList(services.orEmpty().filterNotNull())))
	}
}
