package com.brideza.consermobile

/**
 * The result is wrapped in a task for stopActivityProgress instead of being handled in place.
 */
internal class HistoryServicesCallback(val parent: HistoryClickedAction) : ((Boolean, ArrayList<Service?>?) -> Unit) {
	override fun invoke(result: Boolean, services: ArrayList<Service?>?) {
		parent.activity.stopActivityProgress(HistoryServicesResultTask(this@HistoryServicesCallback, result, ArrayList(services.orEmpty().filterNotNull())))
	}
}
