/*
 * Checks the refresh that runs on the first list load of a day. That refresh calls
 * /api/v1/mobile/check, fills the employee cache from /api/v1/employees/assignable, loads the
 * worksheet templates and stores the fetch day in preferences. Server request counts show whether
 * a refresh ran, and moving App.lastInfoFetchTimestamp back a day forces another. Two tests change
 * the server's version fields. Below the minimum version, a blocking dialog appears. Below the
 * current version, a notice appears and loading goes on after it.
 */
package com.brideza.consermobile

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The first list load of a day runs the version check, fills the employee cache and the templates. */
class DailyRefreshTest : StandInServerTest() {

    private fun cachedEmployees(): List<String> {
        var names = listOf<String>()
        // Names are sorted, so the comparison does not depend on the order storage returns them
        // in.
        runBlockingStorage { done -> LocalStorage.getEmployees(GlobalScope, false, listOf()) { all -> names = all.map { it.name }.sorted(); done() } }
        return names
    }

    @Test
    fun theFirstLoadOfADayFillsTheEmployeeCacheAndTheTemplatesOnce() {
        val list = startSignedIn()
        waitUntil("the templates") { cachedWorksheetModelList.isNotEmpty() }
        assertEquals(listOf("Max Field", "Olivia Office", "Tom Tech"), cachedEmployees())
        assertEquals(listOf("r_install", "r_maint"), cachedWorksheetModelList.map { it._id!! }.sorted())
        var stored: Preferences? = null
        runBlockingStorage { done -> LocalStorage.getPreferences(GlobalScope, defaultPreferences) { stored = it; done() } }
        // A difference of 0 days means the fetch was recorded today.
        assertEquals(0, daysDifference(stored!!.prefLastInfoFetchTimestamp, ConserDate()))

        // Back to the list the same day: no second refresh; on a later day: a new one
        waitUntil("the list") { shownTexts(list).contains("Yearly oven maintenance") }
        returnTo(list)
        // Waits for the progress holder to hide, so any refresh the return would start has run
        // before counting.
        waitUntil("the list") { list.findViewById<View>(R.id.contentProgressBarHolder).visibility != View.VISIBLE }
        // Still one version check after returning the same day.
        assertEquals(1, server.requestCount("/api/v1/mobile/check"))
        val yesterday = LocalDate.now().minusDays(1)
        // Noon yesterday makes the last fetch a day old, so the next return refreshes again.
        App.lastInfoFetchTimestamp = ConserDate(yesterday.year, yesterday.monthValue, yesterday.dayOfMonth, 12)
        returnTo(list)
        // The second refresh shows as a second employee request, and a second version check comes
        // with it.
        waitUntil("a second refresh") { server.requestCount("/api/v1/employees/assignable") == 2 }
        assertEquals(2, server.requestCount("/api/v1/mobile/check"))
    }

    @Test
    fun aRestartTheSameDayDoesNotRefreshAgain() {
        startSignedIn()
        restartApp()
        launch(LaunchScreenActivity::class.java)
        val list = follow(ServiceListActivity::class.java)
        waitUntil("today's calls") { shownTexts(list).contains("Yearly oven maintenance") }
        // After a restart on the same day, both counts stay at one.
        assertEquals(1, server.requestCount("/api/v1/mobile/check"))
        assertEquals(1, server.requestCount("/api/v1/employees/assignable"))
    }

    @Test
    fun aVersionBelowTheMinimumIsBlocked() {
        reseed { it.addProperty("minMobileVersion", "1.9.0"); it.addProperty("currentMobileVersion", "2.0.0") }
        startSignedIn(settled = false)
        val blocking = dialog()
        assertEquals(app.getString(R.string.app_incompatible_version), blocking.message())
        // None of the three buttons is visible, so the dialog cannot be dismissed.
        assertTrue(listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .all { blocking.getButton(it).visibility != View.VISIBLE })
        // Nothing after the check runs: no employee request is made and the cache stays empty.
        assertEquals(0, server.requestCount("/api/v1/employees/assignable"))
        assertEquals(listOf<String>(), cachedEmployees())
    }

    @Test
    fun aVersionBelowTheCurrentOneIsToldToUpgradeAndGoesOn() {
        reseed { it.addProperty("currentMobileVersion", "1.9.0") }
        startSignedIn(settled = false)
        val notice: AlertDialog = dialog()
        assertEquals(app.getString(R.string.app_shoudld_upgrade), notice.message())
        // The employee cache is loaded only after the notice is acknowledged.
        assertEquals(0, server.requestCount("/api/v1/employees/assignable"))
        notice.click(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the employee cache") { cachedEmployees().size == 3 }
    }
}
