/*
 * Sets up process-wide state when the application starts, before any activity runs. onCreate
 * stores the application context and configures Sentry to drop debug-level events. It registers
 * lifecycle callbacks that track the activity in front and restart background location updates on
 * each resume. It then installs a default cookie manager, initializes ThreeTen time-zone data and
 * secure storage, and copies the context into App. Saved employee, view and preference records are
 * read from local storage in a nested callback chain into DataSource and App, and the current user
 * name is set last.
 */
package com.brideza.consermobile

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.jakewharton.threetenabp.AndroidThreeTen
import com.jcloquell.androidsecurestorage.SecureStorage
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import java.net.CookieHandler
import java.net.CookieManager
import kotlinx.coroutines.GlobalScope

class ConSerApp: Application(){

    /**
     * Static references shared across the app; the leak warning is suppressed because ctx only
     * ever receives the application context, which lives as long as the process.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var ctx: Context? = null
        /**
         * Set on create, start and resume and cleared on pause, so it is null between a pause and
         * the next start or resume.
         */
        var currentActivity: Activity? = null
    }


    /**
     * ctx must be assigned first, because the resume callback below and the App.context copy both
     * read it.
     */
    override fun onCreate() {

        super.onCreate()

        // Initialize Context
        //------------------------------------------------------------------------------------------
        ctx = this.applicationContext
        //------------------------------------------------------------------------------------------

        // Initialize Sentry
        //------------------------------------------------------------------------------------------
        SentryAndroid.init(this) { options ->
            options.dsn =
                ""
            // Add a callback that will be used before the event is sent to Sentry.
            // With this callback, you can modify the event or, when returning null, also discard the event.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
                if (SentryLevel.DEBUG == event.level) {
                    // Drop debug-level events
                    null
                } else event
            }
        }
        //------------------------------------------------------------------------------------------


        // Initialize Activity Lifecycle Callbacks
        //------------------------------------------------------------------------------------------

        registerActivityLifecycleCallbacks(object: ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                currentActivity = null
            }
            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }
            override fun onActivityDestroyed(activity: Activity) {
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }
            override fun onActivityStopped(activity: Activity) {
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity
            }
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity

                var myContext = ctx
                // Runs on every resume of any activity and hands the location handler the
                // application context; nothing starts while ctx is still null.
                if (myContext != null) { App.locationHandler.startLocationBackgroundUpdate(myContext) }
            }
        })

        //------------------------------------------------------------------------------------------

        // Initialize Cookie Manager
        //------------------------------------------------------------------------------------------
        CookieHandler.setDefault(CookieManager())
        //------------------------------------------------------------------------------------------

        // Initialize TimeZone
        //------------------------------------------------------------------------------------------
        AndroidThreeTen.init(this)
        //------------------------------------------------------------------------------------------

        // Static Variables
        //------------------------------------------------------------------------------------------
        App.context = ctx

        // Secure Storage
        //------------------------------------------------------------------------------------------

        App.secureStorage = SecureStorage(applicationContext)

        //------------------------------------------------------------------------------------------


        // Preferences
        //------------------------------------------------------------------------------------------
        LocalStorage.getCurrentEmployee(GlobalScope) { currentEmployee ->

            if (currentEmployee.status) {
                // The IDs are copied only when the stored record reports success; otherwise
                // DataSource keeps its existing values.
                DataSource.employeeID = currentEmployee.employeeID
                DataSource.unassignedEmployeeID = currentEmployee.unassignedEmployeeID
            }

            // Nested inside the employee callback, so the view selection is read only after that
            // result arrives, whether or not it succeeded.
            LocalStorage.getWhatEmployeeToView(GlobalScope) { whatEmployeeToView ->

                if (whatEmployeeToView.status) {
                    // Applied only on a successful read: which services to view, plus the other
                    // employee's ID and display name.
                    DataSource.viewWhatService = whatEmployeeToView.viewWhat
                    DataSource.otherEmployeeID = whatEmployeeToView.employeeID
                    DataSource.otherEmployeeDisplayName = whatEmployeeToView.employeeDisplayName
                }

                // The current App.preferences is passed in, and the loaded record then replaces
                // it; the last info fetch timestamp is copied out of that record.
                LocalStorage.getPreferences(GlobalScope, App.preferences) {
                    App.preferences = it
                    App.lastInfoFetchTimestamp = it.prefLastInfoFetchTimestamp
                }
            }

        }
        //------------------------------------------------------------------------------------------

        // Initialize Current User
        //------------------------------------------------------------------------------------------
        App.currentUser = getUsername()
        //------------------------------------------------------------------------------------------

    }

}
