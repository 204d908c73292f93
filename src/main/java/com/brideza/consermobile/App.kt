package com.brideza.consermobile

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.format.DateFormat

import androidx.appcompat.app.AlertDialog

import com.brideza.consermobile.ui.login.LoginScreenActivity
import com.jcloquell.androidsecurestorage.SecureStorage

/**
 * Process-wide session state shared by all screens; these fields last only as long as the process.
 */
object App {

    const val debugMode               : Boolean =  false
    const val appStoreVersion         : String      =  "1.8.1"
    private var accessTimeSpanInDays    : Int         = 0
    const val debugWithPhysicalDevice = false

    var currentUser : String = ""
    var currentDate : ConserDate = ConserDate()
    /**
     * Placeholder far in the past until a fetch records a real timestamp.
     */
    var lastInfoFetchTimestamp : ConserDate = ConserDate(1980, 1, 1)
    var preferences : Preferences = defaultPreferences.copy()
    var secureStorage : SecureStorage? = null
    var context : Context? = null
    var locationHandler : GeoLocationHandler = GeoLocationHandler()

    val applicationContext : Context
        // Throws NullPointerException if context was never set or was set to null; use context
        // where a null context is possible.
        get() = context!!

    /**
     * Reads the device setting through ConSerApp.ctx on every access, so a change in system
     * settings is seen without a restart.
     */
    val is24HourFormat: Boolean
        get() = DateFormat.is24HourFormat(ConSerApp.ctx)

    /**
     * Display a login screen on the UI thread
     */
    fun displayLoginScreen() {
        // Does nothing when no activity is current.
        ConSerApp.currentActivity?.let { activity ->
            activity.runOnUiThread {
                val i = Intent(activity, LoginScreenActivity::class.java)
                // The current activity is looked up again inside the posted block, since it may
                // have changed or been cleared before the block runs.
                ConSerApp.currentActivity?.startActivity(i)
            }
        }
    }

    /**
     * Display a login screen on the current thread
     */
    fun displayLoginScreen(currentActivity: Activity) {
        currentActivity.startActivity(Intent (currentActivity, LoginScreenActivity::class.java))
    }

    /**
     * Display a dialog
     */
    fun displayDialog(title: String, message: String, positiveButtonText: String?, negativeButtonText: String?, neutralButtonText: String?, completionHandler: (DialogButton) -> Unit) {
        // With no current activity, nothing is shown and completionHandler is never called.
        ConSerApp.currentActivity?.let { ctx ->
            val builder = AlertDialog.Builder(ctx)
            // Not cancelable, so only a button closes the dialog; if all three button texts are
            // null, it stays open.
            builder.setMessage(message).setCancelable(false)

            //Check if the positive button text is not null
            positiveButtonText?.let {
                builder.setPositiveButton(positiveButtonText,
                    DialogInterface.OnClickListener { dialog, id ->
                        // inform that the positive button (i.e Ok) has been pressed
                        dialog.dismiss()
                        completionHandler(DialogButton.Positive)
                    })
            }

            //Check if the negative button text is not null
            negativeButtonText?.let {
                builder.setNegativeButton(negativeButtonText,
                    DialogInterface.OnClickListener { dialog, id ->
                        // inform that the negative button (i.e Cancel) has been pressed
                        dialog.dismiss()
                        completionHandler(DialogButton.Negative)
                    })
            }

            //Check if the neutral button text is not null
            neutralButtonText?.let {
                builder.setNeutralButton(neutralButtonText,
                    DialogInterface .OnClickListener { dialog, id ->
                        // inform that the neutral button (i.e Dismiss) has been pressed
                        dialog.dismiss()
                        completionHandler(DialogButton.Neutral)
                    })
            }

            val alert = builder.create()
            alert.setTitle(title)
            alert.show()
        }
    }

    /**
     * Check whether the current user has the authorization to run the app or not, can also update the traveler time span
     */
    fun getPermissionToRunTheApp(completionHandler: () -> Unit) {
        // A failed service call still reaches completionHandler, so an outage never stops the app
        // from running.
        DataSource.getCapabilitiesCheck { promiseResult , capabilitiesCheckResultResponse ->

            if (promiseResult) {
                // process the response
                val travelerSettingsInfo = capabilitiesCheckResultResponse

                // Check if we need to update the travelerTimeSpan
                if (travelerSettingsInfo.accessTimeSpan >= 0) {
                    accessTimeSpanInDays = travelerSettingsInfo.accessTimeSpan
                }

                when (travelerSettingsInfo.authorized) {
                    // Both 0 and 1 lead to the upgrade dialog; any other value lets the app run
                    // with no prompt.
                    0, 1 -> {
                        // With no context, even 0 continues without the dialog.
                        if (context == null) {
                            // no context to build the dialog with, carry on
                            completionHandler()
                        } else {
                            // Strings come from App's context, while the dialog is built on
                            // ConSerApp.currentActivity.
                            val aTitle = context!!.getString(R.string.title_upgrade_version)
                            if (travelerSettingsInfo.authorized == 0) {
                                val aMessage = context!!.getString(R.string.app_incompatible_version)
                                // No buttons on a non-cancelable dialog, so the user stays blocked
                                // and completionHandler is never called.
                                displayDialog(aTitle, aMessage, null, null, null) {
                                    // incompatible version: the flow does not continue
                                }
                            } else {
                                val aMessage = context!!.getString(R.string.app_shoudld_upgrade)
                                displayDialog(aTitle, aMessage, "Ok", null, null) {
                                    // continue once the upgrade notice has been acknowledged
                                    completionHandler()
                                }
                            }
                        }
                    }
                    else -> {
                        // app is valid nothing else to check
                        completionHandler()
                    }
                }
            } else {
                // Service failure
                completionHandler()
            }
        }
    }
}
