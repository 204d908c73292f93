/*
 * Decides whether completing a service may go ahead once the connectivity and permission check has
 * returned. Without a connection it shows the activity's connection error and stops. When the
 * user's forced service document setting is on and the service has a start date, it scans the
 * activity's attached files for one uploaded in the allowed day window by an assigned or proxy
 * employee. With such a file it either proceeds or asks once about adding more pictures; without
 * one it blocks completion with a notice. The activity's haveShownAttachImageWarning flag makes
 * that question appear only on the first attempt.
 */
package com.brideza.consermobile

class CompleteServiceClickedPermissionsCallback(val activity: ServiceDetailActivity, val proceed: () -> Unit) : (Boolean, UserPermissions?) -> Unit  {
    override fun invoke(connected: Boolean, userPermissions: UserPermissions?) {
        if (connected) {
            if (userPermissions?.mobileAppUser?.forceServiceDocumentEnabled == true && this.activity.serviceOriginalValues.startDate != null) {
                val serviceStartOfDay = (this.activity.serviceOriginalValues.startDate!!).startOfDayLocalTimezone()
                val today = ConserDate().startOfDayLocalTimezone()
                // Both dates are cut to local start of day, so only whole days are compared.
                val isFutureService = serviceStartOfDay > today
                var hasUsableImage = false
                for (file in this.activity.fileList) {
                    val uploadDate = file._uploadTime!!
                    val uploadDateStartOfDay = uploadDate.startOfDayLocalTimezone()
                    // For a service starting in the future, only files uploaded today count. For
                    // example, a service starting tomorrow ignores a file uploaded yesterday.
                    if (isFutureService) {
                        if (uploadDateStartOfDay != today) {
                            continue
                        }
                    } else {
                        // For a service starting today or earlier, files uploaded on or after its
                        // start day count. For example, with a start three days ago, a file from
                        // four days ago is skipped.
                        if (uploadDateStartOfDay < serviceStartOfDay) {
                            continue
                        }
                    }
                    val servicePersonnelUserIDs = this.activity.assignedEmployee + this.activity.assignedProxyEmployees
                    val uploaderUserID = file.uploadByObjectID
                    // When the file carries an uploader object ID, it is matched against
                    // userObjectID. Otherwise the uploader name is matched against userName.
                    if (uploaderUserID?.isNotEmpty() == true) {
                        if (servicePersonnelUserIDs.any { employee -> uploaderUserID == employee.userObjectID }) {
                            hasUsableImage = true
                        }
                    } else if (servicePersonnelUserIDs.any { employee -> file.uploadBy == employee.userName }) {
                        hasUsableImage = true
                    }
                }
                if (hasUsableImage) {
                    // The flag is set before the dialog is shown, so a later attempt calls proceed
                    // directly.
                    if (this.activity.haveShownAttachImageWarning) {
                        this.proceed()
                    } else {
                        this.activity.haveShownAttachImageWarning = true
                        App.displayDialog(this.activity.getString(R.string.title_add_picture), this.activity.getString(R.string.message_want_to_add_more_pictures), this.activity.getString(R.string.yes), this.activity.getString(R.string.no), null, CompleteServiceClickedProceedHandler(this))
                    }
                } else {
                    // The only button is OK, and its listener does nothing, so proceed is not
                    // called here.
                    App.displayDialog(this.activity.getString(R.string.title_add_picture), this.activity.getString(R.string.message_need_to_add_more_pictures), this.activity.getString(R.string.ok), null, null, CompleteServiceClickedNoOpDialogListener)
                }
            } else {
                this.proceed()
            }
        } else {
            this.activity.displayConnectionError(CompleteServiceClickedNoOp)
        }
    }
}
