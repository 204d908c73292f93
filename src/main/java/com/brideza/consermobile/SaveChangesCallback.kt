/*
 * Runs the save flow of the service edit screen when invoked with a note. It reads the memo and
 * material web views, builds the service edits, and returns RESULT_CANCELED if nothing changed at
 * all. Otherwise it checks the dates, then, under a progress indicator, saves worksheets, files
 * and service fields in turn. Failures stop the progress and then show a warning, re-enable the
 * menu or open the conflict dialog. A successful run ends by fetching the service again with a
 * result handler that is given this callback.
 */
package com.brideza.consermobile

import android.app.Activity
import android.content.Intent

/**
 * force is passed unchanged to DataSource.updateService.
 */
class SaveChangesCallback(
    val activity: EditServiceActivity,
    private val force: Boolean
) : (String) -> Unit {
    // The count of saved file changes, read by ShowConflictDialog when the service itself fails.
    var modifiedCount = 0

    override fun invoke(note: String) {
        // The material list is read inside the memo's callback, so both contents are available
        // before the edits are built.
        getWebViewContent(activity.memoPlaceholder) { memo ->
            getWebViewContent(activity.materialPlaceholder) { bom ->
                val edits = activity.getEdits(note, memo, bom)

                // A null edits result is treated as no service field changes. Only when every
                // pending worksheet and file list is also empty is the screen closed without
                // saving.
                if (
                    edits == null &&
                    activity.serviceFileToBeAddedList.isEmpty() &&
                    activity.serviceFileToBeDeletedList.isEmpty() &&
                    activity.clientFileToBeAddedList.isEmpty() &&
                    activity.clientFileToBeDeletedList.isEmpty() &&
                    activity.worksheetToBeAddedList.isEmpty() &&
                    activity.worksheetToBeDeletedList.isEmpty()
                ) {
                    // A cancelled result with an empty Intent tells the caller that nothing was
                    // saved.
                    activity.setResult(Activity.RESULT_CANCELED, Intent())
                    activity.finish()
                } else {
                    // Unedited dates fall back to the original service values, so the check below
                    // also covers mixed cases such as a new end date with the old start date.
                    val startDate = edits?.startDate ?: activity.serviceOriginalValues.startDate
                    val endDate = edits?.endDate ?: activity.serviceOriginalValues.endDate

                    // Start must be strictly earlier than end. For example, a start and end at the
                    // same instant fail, as does a missing date on either side.
                    if (
                        startDate == null ||
                        endDate == null ||
                        startDate.toEpochMilli() >= endDate.toEpochMilli()
                    ) {
                        App.displayDialog(
                            activity.getString(R.string.title_error_service),
                            activity.getString(R.string.message_wrong_date_time),
                            activity.getString(R.string.cancel),
                            null,
                            null
                        ) {
                            // In the dialog's callback the menu is enabled again so the user can
                            // correct the dates and retry.
                            activity.setMenuEnable(true)
                        }
                    } else {
                        // Each stage runs only if the one before it reported success, so a failed
                        // worksheet save sends no file or service changes.
                        activity.startProgress {
                            activity.saveWorksheetChanges {
                                if (it) {
                                    // The file count is stored on this instance before branching
                                    // so ShowConflictDialog can read it if the service update
                                    // fails.
                                    activity.saveFileChanges { filesSuccess, modifiedCount ->
                                        this@SaveChangesCallback.modifiedCount = modifiedCount
                                        if (filesSuccess) {
                                            // With only file or worksheet changes no update is
                                            // sent, and the service is just fetched again.
                                            if (edits == null) {
                                                DataSource.getServiceByID(
                                                    activity.serviceOriginalValues._id!!,
                                                    EditServiceActivity.SaveServiceResultHandler(this@SaveChangesCallback)
                                                )
                                            } else {
                                                // If the update fails, the count reported by the
                                                // service call is passed to the conflict dialog.
                                                DataSource.updateService(edits, force) { serviceSuccess, serviceModifiedCount ->
                                                    if (serviceSuccess) {
                                                        DataSource.getServiceByID(
                                                            activity.serviceOriginalValues._id!!,
                                                            EditServiceActivity.ConflictSaveResultHandler(this@SaveChangesCallback)
                                                        )
                                                    } else {
                                                        activity.stopProgress {
                                                            EditServiceActivity.ShowConflictDialog(this@SaveChangesCallback, serviceModifiedCount).invoke()
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            activity.stopProgress {
                                                // Any positive count selects the partial-save
                                                // warning, for example 2 files saved before a
                                                // failure, while 0 selects the nothing-saved
                                                // warning.
                                                activity.warnUserOfFailure(
                                                    if (modifiedCount > 0) {
                                                        SaveWarning.WARNING_SOME_FILES_WERE_SAVED
                                                    } else {
                                                        SaveWarning.WARNING_NOTHING_WAS_SAVED
                                                    }
                                                )

                                                activity.setMenuEnable(true)
                                            }
                                        }
                                    }
                                } else {
                                    // A worksheet failure only stops the progress and restores the
                                    // menu.
                                    activity.stopProgress {
                                        activity.setMenuEnable(true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
