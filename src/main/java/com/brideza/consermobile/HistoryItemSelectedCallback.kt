/*
 * When the positive button is pressed, opens the chosen history entry's service read-only in the
 * owning activity; any other button does nothing.
 */
package com.brideza.consermobile

internal class HistoryItemSelectedCallback(val resultTask: HistoryServicesResultTask) : ((DialogButton, String, String) -> Unit) {
	override fun invoke(buttonClicked: DialogButton, serviceID: String, name: String) {
		if (buttonClicked == DialogButton.Positive) {
			resultTask.servicesCallback.historyAction.activity.openServiceReadOnly(serviceID)
		}
	}
}
