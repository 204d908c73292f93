package com.brideza.consermobile

internal class HistoryServicesResultTask(val servicesCallback: HistoryServicesCallback,
										 val result: Boolean,
										 val services: java.util.ArrayList<Service>) : (() -> Unit) {
	override fun invoke() {
		// On failure only an error dialog appears, and the activity's serviceList is left as it
		// was.
		if(!result) {
			App.displayDialog(
					servicesCallback.historyAction.activity.getString(R.string.title_load_overlay_error),
					servicesCallback.historyAction.activity.getString(R.string.message_load_overlay_error),
					servicesCallback.historyAction.activity.getString(R.string.cancel),
					null,
					null,
					HistoryLoadErrorDialogListener)
		}
		else {
			//If there is only one current service, there's no point opening the service selection dialog.
			//Just alert the user that there is only one service, then cancel out.
			if (services.size == 1) {
				App.displayDialog(
						servicesCallback.historyAction.activity.getString(R.string.title_service_history),
						servicesCallback.historyAction.activity.getString(R.string.message_only_one_service),
						servicesCallback.historyAction.activity.getString(R.string.cancel),
						null,
						null,
						HistoryOnlyOneServiceDialogListener)
			} else {
				//Clear data from previous time we opened the dialog
				servicesCallback.historyAction.activity.serviceList.clear()

				//Order descending
				val ordered = services.sortedWith(ServiceStartDateComparator<Service>()).reversed()

				//Add an entry for each service to the content array
				for (service in ordered) {
					// Services with no _id are skipped, since each entry is keyed by that id.
					if (service._id != null) {
						//Set the item name to the start date and the action; either part is left empty when unknown
						servicesCallback.historyAction.activity.serviceList.add(Pair(service._id!!, "${service.startDate?.getDateAsString(App.preferences.prefDateFormat) ?: ""} ${service.action ?: ""}"))
					}
				}

				// Zero services, or none with an _id, still reach here, so the dialog can open
				// with no entries.
				val itemDialog = ItemSelectionDialog(servicesCallback.historyAction.activity.getString(R.string.title_service_history),
						servicesCallback.historyAction.activity.getString(R.string.select_service_from_history), "")
				itemDialog.filterSwitchVisible = false
				// This callback returns the activity's serviceList, so the list must be filled
				// before the dialog is shown.
				itemDialog.loadValueCallback = HistoryLoadValueCallback(this@HistoryServicesResultTask)
				// This comparison returns false for every value.
				itemDialog.previousValueComp = HistoryPreviousValueComparison
				itemDialog.show(servicesCallback.historyAction.activity, HistoryItemSelectedCallback(this@HistoryServicesResultTask))
			}
		}
	}
}
