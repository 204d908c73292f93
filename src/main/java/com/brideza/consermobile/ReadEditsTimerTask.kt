/*
 * Timer task that re-reads each placeholder whose reading flag is on and stores its text as the
 * saved value, leaving the original values untouched.
 */
package com.brideza.consermobile

import java.util.TimerTask

class ReadEditsTimerTask (activity: EditServiceActivity): TimerTask() {
    val activity = activity
    override fun run() {
        // A java.util.Timer runs its tasks on its own background thread, so the reads are posted
        // to the UI thread.
        activity.runOnUiThread() {
            if (activity.startReadingEditsForNotes) {
                getWebViewContent(activity.notePlaceholder) { text ->
                    activity.noteSavedValue = text
                }
            }
            if (activity.startReadingEditsForMemo) {
                getWebViewContent(activity.memoPlaceholder) { text ->
                    activity.memoSavedValue = text
                }
            }
            if (activity.startReadingEditsForBOM) {
                getWebViewContent(activity.materialPlaceholder) { text ->
                    activity.bomSavedValue = text
                }
            }
        }
    }
}
