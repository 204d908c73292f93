package com.brideza.consermobile

import android.view.View

/**
 * Adds a client image, but routes attempts through a warning dialog until it is accepted once.
 */
internal class AttachImageClickListener(val activity: ServiceDetailActivity) : View.OnClickListener {
	override fun onClick(v: View?) {
		//Only show the warning dialog until the user has continued past it once
		if (!activity.haveShownAttachImageClientWarning) {
			App.displayDialog(
					activity.getString(R.string.title_add_picture_client),
					activity.getString(R.string.warning_message_add_picture_to_client),
					activity.getString(R.string._continue),
					activity.getString(R.string.cancel),
					null,
					AttachClientWarningHandler(this))
		} else {
			// The warning was already accepted, so the image is added directly.
			activity.addImage("client")
		}
	}
}
