/*
 * Handles the result of a read-only service load by passing its work to the activity's
 * stopActivityProgress. On success, overlayServices is cleared so it holds only the loaded service
 * wrapped as an OverlayService, and displayService then shows it. On failure, a load error dialog
 * appears whose button handler does nothing.
 */
package com.brideza.consermobile

import android.webkit.WebView

internal class OpenServiceReadOnlyCallback(val openAction: OpenServiceReadOnly) : ((Boolean, Service?) -> Unit) {
	override fun invoke(result: Boolean, service: Service?) {
		openAction.activity.stopActivityProgress(fun() {
			if (result) {
				//Clear data from the last service we were looking at
				openAction.activity.overlayServices.clear()
				//Convert to OverlayService
				val serviceOverlay = OverlayService(service, true)
				//Add to the content arrays
				openAction.activity.overlayServices.add(serviceOverlay)

				openAction.activity.displayService()

				// The note, memo and material web views are reloaded only after displayService has
				// run.
				openAction.activity.findViewById<WebView>(R.id.notePlaceholder).reload()
				openAction.activity.findViewById<WebView>(R.id.memoPlaceholder).reload()
				openAction.activity.findViewById<WebView>(R.id.materialPlaceholder).reload()
			} else {
				App.displayDialog(openAction.activity.getString(R.string.title_load_overlay_error),
						openAction.activity.getString(R.string.message_load_overlay_error),
						openAction.activity.getString(R.string.cancel),
						null,
						null,
						OpenServiceErrorDismissed)
			}
		})
	}
}
