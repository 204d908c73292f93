package com.brideza.consermobile

/**
 * Only the positive button opens the chosen service, read-only; other buttons do nothing.
 */
internal class HistoryItemSelectedCallback(val parent: HistoryServicesResultTask) : ((DialogButton, String, String) -> Unit) {
	override fun invoke(buttonClicked: DialogButton, serviceID: String, name: String) {
		if (buttonClicked == DialogButton.Positive) {
			parent.parent.parent.activity.openServiceReadOnly(serviceID)
		}
	}
}
