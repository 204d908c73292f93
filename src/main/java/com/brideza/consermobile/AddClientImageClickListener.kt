/*
 * Handles taps that add a client image, showing a warning dialog first until the activity's
 * haveShownAttachImageClientWarning flag is set.
 */
package com.brideza.consermobile

import android.view.View

class AddClientImageClickListener(activity: EditServiceActivity): View.OnClickListener {
    val activity = activity
    override fun onClick(view: View?) {
        if(!activity.haveShownAttachImageClientWarning) {
            val title = activity.getString(R.string.title_add_picture_client)
            val message = activity.getString(R.string.warning_message_add_picture_to_client)
            val strContinue = activity.getString(R.string._continue)
            val strCancel = activity.getString(R.string.cancel)

            // The callback receives this listener so it can reach the activity, set the flag and
            // add the image on confirmation.
            App.displayDialog(title, message, strContinue, strCancel, null, AddClientImageWarningCallback(this))
        } else {
            activity.addImage("client")
        }
    }
}
