package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

/**
 * Runs the equipment save once the progress overlay has faded in: the files first (uploads, then
 * deletions), then the equipment's fields when any changed. On success the screen finishes with
 * Activity.RESULT_OK; on failure the user is told how much was saved and the menu is enabled again.
 */
class SaveChangesAction(private val activity: EditEquipmentActivity, private val edits: Equipment?) : () -> Unit {
    override fun invoke() {
        activity.saveFileChanges { filesSuccess, modifiedCount ->
            if (!filesSuccess) {
                activity.stopProgress {
                    activity.warnUserOfFailure(
                        if (modifiedCount > 0) SaveWarning.WARNING_SOME_FILES_WERE_SAVED
                        else SaveWarning.WARNING_NOTHING_WAS_SAVED)
                    activity.setMenuEnable(true)
                }
            } else if (edits == null) {
                // Only files changed, and they are saved.
                activity.stopProgress { finishWithOk() }
            } else {
                DataSource.updateEquipment(activity.getEquipmentWithEdits()!!) { success, _ ->
                    activity.stopProgress {
                        if (success) {
                            finishWithOk()
                        } else {
                            activity.warnUserOfFailure(
                                if (modifiedCount > 0) SaveWarning.WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA
                                else SaveWarning.WARNING_NOTHING_WAS_SAVED)
                            activity.setMenuEnable(true)
                        }
                    }
                }
            }
        }
    }

    private fun finishWithOk() {
        activity.setResult(Activity.RESULT_OK, Intent())
        activity.finish()
    }
}
