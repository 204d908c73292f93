/*
 * Checks a date picked in a date dialog against the current user's view-day limits before applying
 * it. The permission lookup is asynchronous, so the whole decision and its effects run inside its
 * callback. An allowed date sets the app's current date and reloads the service list. A date
 * beyond the limit shows a dialog that names that limit.
 */
package com.brideza.consermobile

import android.app.DatePickerDialog
import android.widget.DatePicker

internal class ServiceListActivityDateSetListener(private val activity: ServiceListActivity) :
    DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        var selectedDateIsInAllowedRange = true
        var dialogMsg = ""

        // The date is accepted in three cases: the lookup fails, the user has no mobileAppUser, or
        // day restrictions are off. In each of these the flag stays true.
        DataSource.getCurrentUserPermissions { success, permissions ->
            if (success) {
                if (permissions?.mobileAppUser != null) {
                    val permittedDateLimit =
                        permissions.mobileAppUser!!.viewDaysRestrictionsEnabled
                    if (permittedDateLimit) {
                        // The picker's month is zero-based, so one is added for ConserDate.
                        // App.currentDate.setDate below receives the raw month.
                        val daysDifference =
                            daysDifference(ConserDate(), ConserDate(year, monthOfYear + 1, dayOfMonth))
                        // A negative difference is checked against the past limit and a positive
                        // one against the future limit. For example, -5 with viewPastDayCount 3 is
                        // rejected, and -3 is allowed. A difference of 0 is always accepted.
                        if (daysDifference < 0) {
                            if ((daysDifference * -1) > permissions.mobileAppUser!!.viewPastDayCount) {
                                selectedDateIsInAllowedRange = false
                                dialogMsg = activity.getString(
                                    R.string.can_not_select_past_date,
                                    permissions.mobileAppUser!!.viewPastDayCount
                                )
                            }
                        } else if (daysDifference > 0) {
                            if (daysDifference > permissions.mobileAppUser!!.viewFutureDayCount) {
                                selectedDateIsInAllowedRange = false
                                dialogMsg = activity.getString(
                                    R.string.can_not_select_future_date,
                                    permissions.mobileAppUser!!.viewFutureDayCount
                                )
                            }
                        }
                    }
                }
            }

            if (selectedDateIsInAllowedRange) {
                App.currentDate.setDate(year, monthOfYear, dayOfMonth)
                activity.reloadServiceList {
                    activity.updateTitleBar()
                }
            } else if (dialogMsg.isNotEmpty()) {
                val dialogTitle = activity.getString(R.string.title_can_not_select_date)
                // The dialog shows a single Ok button, and its callback ignores the result.
                App.displayDialog(dialogTitle, dialogMsg, "Ok", null, null) { _ -> }
            }
        }
    }
}
