/*
 * Gives the selection dialog the activity's serviceList of id and label pairs, which the history
 * result task filled beforehand.
 */
package com.brideza.consermobile

internal class HistoryLoadValueCallback(val resultTask: HistoryServicesResultTask) : ((Boolean, (ArrayList<Pair<String, String>>) -> Unit) -> Unit) {
	override fun invoke(clearLoadList: Boolean, completionHandler: (ArrayList<Pair<String, String>>) -> Unit) {
		completionHandler(resultTask.servicesCallback.historyAction.activity.serviceList)
	}
}
