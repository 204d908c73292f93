package com.brideza.consermobile

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.GlobalScope


class EditServiceActivity {


    class CameraPermissionCallback(val outer: EditServiceActivity)
        : (lclPermissions: Permissions) -> Unit {
        override fun invoke(lclPermissions: Permissions) {
            // The flag is set before saving so the stored permissions record that the camera
            // rationale was shown.
            lclPermissions.showedCameraRational = 1
            LocalStorage.savePermissions(GlobalScope, lclPermissions,
                CameraPermissionToast(outer))
        }
    }

    class CameraPermissionToast(val outer: EditServiceActivity) : () -> Unit {
        override fun invoke() {
            // The save finishes inside GlobalScope and may call back off the main thread, so the
            // Toast is posted to the UI thread.
            outer.runOnUiThread {
                Toast.makeText(outer, outer.getString(R.string.permission_try_again),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    class StoragePermissionCallback(val outer: EditServiceActivity)
        : (lclPermissions: Permissions) -> Unit {
        override fun invoke(lclPermissions: Permissions) {
            lclPermissions.showedStorageRational = 1
            LocalStorage.savePermissions(GlobalScope, lclPermissions,
                StoragePermissionToast(this))
        }
    }

    /**
     * This takes the StoragePermissionCallback rather than the activity, so the activity is
     * outer.outer. CameraPermissionToast takes the activity directly.
     */
    class StoragePermissionToast(val outer: StoragePermissionCallback) : () -> Unit {
        override fun invoke() {
            outer.outer.runOnUiThread {
                Toast.makeText(outer.outer, outer.outer.getString(R.string.permission_try_again),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Deletes the temporary image files and finishes the activity with an
     * Activity.RESULT_OK intent.
     */
    class FinishWithOk (val outer: SaveServiceResultHandler) : () -> Unit {

        override fun invoke() {

            // Each outer steps up one handler (SaveServiceResultHandler, then SaveChangesCallback,
            // and on up) until it reaches the activity, so the count must change if the nesting
            // does. setResult must come before finish() or the caller never receives the result
            // code.
            outer.outer.outer.outer.outer.outer.outer.outer.deleteTmpImageFiles()
            val intent = Intent()
            outer.outer.outer.outer.outer.outer.outer.outer.setResult(Activity.RESULT_OK, intent)
            outer.outer.outer.outer.outer.outer.outer.outer.finish()
        }
    }

    /**
     * Deletes the temporary image files and finishes the activity with an
     * Activity.RESULT_CANCELED intent.
     */
    class FinishWithCanceled (val outer: SaveServiceResultHandler) : () -> Unit {

        override fun invoke() {

            // The temporary image files are deleted on the cancel path too, so no outcome leaves
            // them behind.
            outer.outer.outer.outer.outer.outer.outer.outer.deleteTmpImageFiles()
            val intent = Intent()
            outer.outer.outer.outer.outer.outer.outer.outer.setResult(Activity.RESULT_CANCELED, intent)
            outer.outer.outer.outer.outer.outer.outer.outer.finish()
        }
    }

    class SaveServiceResultHandler(val outer: SaveChangesCallback)
        : (newData: Boolean, updatedService: Service) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service) {

            if (newData) {
                // The current service is updated before progress stops, so the data is already in
                // place when FinishWithOk ends the activity.
                DataSource.updateCurrentServiceWithEdits(updatedService)
                outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = FinishWithOk(this))
            } else {

                outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = FinishWithCanceled(this))
            }
        }
    }





    /**
     * Handles the result of saving the service after a conflict was resolved.
     * On success the current service is updated with the edits and the activity
     * finishes with Activity.RESULT_OK; otherwise it finishes with
     * Activity.RESULT_CANCELED. The temporary image files are deleted in both cases.
     */
    class ConflictSaveResultHandler(val outer: ConflictDialogCallback)
        : (newData: Boolean, updatedService: Service) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service) {
            if (newData) {
                DataSource.updateCurrentServiceWithEdits(updatedService)
                // This path does the same work as FinishWithOk, but from ConflictDialogCallback,
                // which sits eight steps below the activity.
                outer.outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = {

                        outer.outer.outer.outer.outer.outer.outer.outer.deleteTmpImageFiles()
                        val intent = Intent()
                        outer.outer.outer.outer.outer.outer.outer.outer.setResult(Activity.RESULT_OK, intent)
                        outer.outer.outer.outer.outer.outer.outer.outer.finish()
                    }
                )
            } else {

                outer.outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = {

                        outer.outer.outer.outer.outer.outer.outer.outer.deleteTmpImageFiles()
                        val intent = Intent()
                        outer.outer.outer.outer.outer.outer.outer.outer.setResult(Activity.RESULT_CANCELED, intent)
                        outer.outer.outer.outer.outer.outer.outer.outer.finish()
                    })
            }
        }
    }

    /**
     * Re-displays the service, reloads the note, material and memo placeholders
     * and enables the menu again.
     */
    class ReloadAfterSave(val outer: ServiceReloadHandler) : () -> Unit {
        override fun invoke() {
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.displayService()
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.notePlaceholder.reload()
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.materialPlaceholder.reload()
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.memoPlaceholder.reload()
            // The menu is enabled only after the screen and placeholders are refreshed.
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.menuEnable = true
        }
    }

    /**
     * This routine will just warn the user that nothing was saved.
     */
    class WarnNothingSaved(val outer: ServiceReloadHandler) : () -> Unit {
        override fun invoke() {
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.warnUserOfFailure(SaveWarning.WARNING_NOTHING_WAS_SAVED)
            // The menu is enabled again even when the reload fails, so it never stays disabled.
            outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.menuEnable = true
        }
    }

    /**
     * Once the reloaded service is received, it becomes the new original values and
     * the widgets, notes, materials and memos are flagged to be reset from it before
     * the screen is redisplayed. If nothing was received, the user is warned.
     */
    class ServiceReloadHandler(val outer: LoadOriginalService)
        : (newData: Boolean, updatedService: Service) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service) {
            if (newData) {
                // The new original values and all four reset flags are set before stopProgress, so
                // ReloadAfterSave redisplays from the reloaded service.
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.serviceOriginalValues = updatedService
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.resetWidgetWithOriginalValues = true
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.resetNoteWithOriginalValues = true
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.resetMaterialWithOriginalValues = true
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.resetMemoWithOriginalValues = true
                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = ReloadAfterSave(this))
            } else {

                outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.stopProgress(
                    callback = WarnNothingSaved(this))
            }
        }
    }

    /**
     * This class will load the service fresh from the Server by the id of the original
     * values, and hand the result to ServiceReloadHandler.
     */
    class LoadOriginalService(val outer: ConflictDialogHandler)
        : () -> Unit {
        override fun invoke() {
            // This throws if the original values have no _id.
            DataSource.getServiceByID(outer.outer.outer.outer.outer.outer.outer.outer.outer.outer.serviceOriginalValues._id!!,
                ServiceReloadHandler(this))
        }
    }

    /**
     * Routes the user's choice in the conflict dialog.
     *
     * If user wants to Save, the save is started again with conflict resolution.
     *
     * Otherwise progress is started and the service is reloaded from the server.
     */
    class ConflictDialogHandler(val outer: ShowConflictDialog)
        : (DialogButton) -> Unit {
        override fun invoke(it: DialogButton) {
            if (it == DialogButton.Positive) {
                // Save retries the whole save with resolveConflict set, instead of reloading.
                outer.outer.outer.outer.outer.outer.outer.outer.outer.saveChanges(resolveConflict = true)
            } else {
                // Any other button, including cancel, throws away the edits and reloads the
                // service from the server.
                outer.outer.outer.outer.outer.outer.outer.outer.outer.startProgress(
                    refresh = LoadOriginalService(this))
            }
        }
    }

    /**
     * For an HTTP 409 this class will show the conflict resolution dialog. For any other
     * failure the user is warned that nothing, or only the files, were saved, and the
     * menu is enabled again.
     * The 'httpCode' is checked to determine the type of failure.
     */
    class ShowConflictDialog(val outer: ConflictDialogCallback, private val httpCode: Int)
        : () -> Unit {
        override fun invoke() {
            // 409 is the HTTP Conflict status. Every other code, including success codes, takes
            // the warning branch.
            if (httpCode == 409) {
                App.displayDialog(outer.outer.outer.outer.outer.outer.outer.outer.getString(R.string.title_resolve_conflict),
                    outer.outer.outer.outer.outer.outer.outer.outer.getString(R.string.question_resolve_conflict),
                    outer.outer.outer.outer.outer.outer.outer.outer.getString(R.string.button_save),
                    outer.outer.outer.outer.outer.outer.outer.outer.getString(R.string.cancel), null, ConflictDialogHandler(this))
            } else {
                //... other errors
                var warningCode = SaveWarning.WARNING_NOTHING_WAS_SAVED
                // A positive modifiedCount picks the files-saved warning. Zero or a negative count
                // keeps the nothing-saved warning.
                if (outer.modifiedCount > 0) warningCode = SaveWarning.WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA

                outer.outer.outer.outer.outer.outer.outer.outer.warnUserOfFailure(warningCode)
                outer.outer.outer.outer.outer.outer.outer.outer.menuEnable = true
            }
        }
    }
}
