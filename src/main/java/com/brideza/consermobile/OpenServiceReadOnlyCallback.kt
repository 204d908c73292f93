package com.brideza.consermobile

import android.webkit.WebView

/**
 * Shows one service read-only, replacing whatever overlay services were held before.
 */
internal class OpenServiceReadOnlyCallback(val parent: OpenServiceReadOnly) : ((Boolean, Service?) -> Unit) {
	override fun invoke(result: Boolean, service: Service?) {
		parent.activity.stopActivityProgress(fun() {
			if (result) {
				//Clear data from the last service we were looking at
				parent.activity.overlayServices.clear()
				//Convert to OverlayService
				val serviceOverlay = OverlayService(service, true)
				//Add to the content arrays
				parent.activity.overlayServices.add(serviceOverlay)

				// overlayServices must hold only the new service before this runs.
				parent.activity.displayService()

				// The web views reload only after displayService; on failure they and
				// overlayServices stay unchanged.
				parent.activity.findViewById<WebView>(R.id.notePlaceholder).reload()
				parent.activity.findViewById<WebView>(R.id.memoPlaceholder).reload()
				parent.activity.findViewById<WebView>(R.id.materialPlaceholder).reload()
			} else {
				App.displayDialog(parent.activity.getString(R.string.title_load_overlay_error),
						parent.activity.getString(R.string.message_load_overlay_error),
						parent.activity.getString(R.string.cancel),
						null,
						null,
						OpenServiceErrorDismissed)
			}
		})
	}
}
