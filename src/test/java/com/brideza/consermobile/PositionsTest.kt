package com.brideza.consermobile

import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideza.consermobile.ui.login.LoginScreenActivity
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The device's location fixes are kept as the last location, stored in Room and uploaded. */
class PositionsTest : StandInServerTest() {

    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Shared by the fixes of one test; each fix moves it forward.
     */
    private var fixTime = System.currentTimeMillis()

    /** A fix from the GPS; the app asks for at most one a minute, so each comes a minute after the last. */
    private fun fix(latitude: Double, longitude: Double) {
        // 61000 ms is just over the one-minute spacing, so no fix falls inside the interval.
        fixTime += 61000
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Elapsed realtime is in nanoseconds: fixTime in milliseconds × 1,000,000.
            this.latitude = latitude; this.longitude = longitude; time = fixTime; elapsedRealtimeNanos = fixTime * 1000000 })
    }

    private fun stored(): List<GeolocationLocalStorage> {
        var rows: List<GeolocationLocalStorage>? = null
        // The limit of 1000 is meant to read every stored position.
        runBlockingStorage { done -> LocalStorage.getPositions(GlobalScope, 1000, { rows = it; done() }) }
        return rows!!
    }

    /**
     * Each upload becomes a list of username, employeeID, latitude and longitude, so it can be
     * compared with nested lists.
     */
    private fun uploaded() = server.positions().map { it.asJsonObject }
        .map { listOf(it["username"].asString, it["employeeID"].asString, it["latitude"].asDouble, it["longitude"].asDouble) }

    @Test
    fun twoFixesAreUploadedWithTheEmployeeCoordinatesAndTimesAndLeaveRoom() {
        startSignedIn()
        val before = System.currentTimeMillis()
        fix(48.8566, 2.3522)
        // An upload counts only once Room is empty as well, showing the position left local
        // storage.
        waitUntil("the first position uploaded") { server.positions().size() == 1 && stored().isEmpty() }
        fix(48.8600, 2.3600)
        waitUntil("the second position uploaded and none left") { server.positions().size() == 2 && stored().isEmpty() }
        // The username and the employee ID are both e_tech1 here. 48.8600 compares as 48.86
        // because these are Doubles.
        assertEquals(listOf(listOf("e_tech1", "e_tech1", 48.8566, 2.3522), listOf("e_tech1", "e_tech1", 48.86, 2.36)), uploaded())
        for (p in server.positions()) {
            val time = ConserDate(p.asJsonObject["when"].asString).toEpochMilli()
            // Each "when" must fall between a second before the first fix and now.
            assertTrue("$p", time >= before - 1000 && time <= System.currentTimeMillis())
        }
        // The last location is "latitude,longitude" using Double's text, so 48.8600 shows as
        // 48.86.
        assertEquals("48.86,2.36", App.locationHandler.lastLocationAsString)
    }

    @Test
    fun withTheStandInDownPositionsStayInRoomAndGoAtTheNextFix() {
        val list = startSignedIn()
        // The port is kept so the restarted server answers on the same address.
        val port = server.port()
        server.stop()
        fix(48.1, 2.1)
        // While the server is down, each fix stays in Room.
        waitUntil("the first position kept") { stored().size == 1 }
        fix(48.2, 2.2)
        waitUntil("both positions kept") { stored().map { it.latitude } == listOf(48.1, 48.2) }

        // The stand-in is back (a fresh store): the list's next refresh signs in again, the next fix sends all three
        server = StubServer.start(port)
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.container)
        refresh.isRefreshing = true
        // Calls the listener directly as a pull-to-refresh would, which signs in again against the
        // fresh server.
        ServiceListActivityOnRefreshListener(list, refresh).onRefresh()
        waitUntil("the refresh to end") { !refresh.isRefreshing }
        fix(48.3, 2.3)
        waitUntil("all positions uploaded") { server.positions().size() == 3 && stored().isEmpty() }
        // The two queued positions go first, in order, followed by the new one.
        assertEquals(listOf(48.1, 48.2, 48.3), uploaded().map { it[2] })
    }

    @Test
    fun aFixAfterSignOutAndARestartIsKeptForNobody() {
        signOut(startSignedIn())
        follow(LoginScreenActivity::class.java)

        restartApp()
        launch(LaunchScreenActivity::class.java)
        follow(ServiceListActivity::class.java)
        fix(48.1, 2.1)
        // With nobody signed in, a fix still updates the last location.
        waitUntil("the fix") { App.locationHandler.lastLocationAsString == "48.1,2.1" }
        val login = signIn()
        waitUntil("the login screen to close") { login.isFinishing }
        fix(48.2, 2.2)
        waitUntil("the position uploaded") { server.positions().size() > 0 && stored().isEmpty() }
        // Only the fix made after signing in is uploaded; the earlier one reaches the server for
        // nobody.
        assertEquals(listOf(listOf("e_tech1", "e_tech1", 48.2, 2.2)), uploaded())
    }

    @Test
    fun aStatusChangeCarriesTheLastLocation() {
        val detail = openService(startSignedIn(), "Replace burner valve")
        fix(45.764, 4.8357)
        waitUntil("the fix") { App.locationHandler.lastLocationAsString == "45.764,4.8357" }
        // In Transit asks for confirmation before changing the status.
        detail.findViewById<View>(R.id.intransitButton).performClick()
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the call in transit") { server.service("s_1002")["status"].asInt == ServiceCallState.eTechInTransit.value }
        // The transit start geolocation is the same "latitude,longitude" string as the last
        // location.
        assertEquals("45.764,4.8357", server.service("s_1002")["real_transit_start_geolocation"].asString)
    }

    @Test
    fun locationIsRequestedOnlyOnceThePermissionIsGrantedAndOnlyOnce() {
        refuseLocationAtALaterStart()
        follow(ServiceListActivity::class.java)
        // After a refusal, the location manager has no listeners.
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())

        // Granted later: the next screens that open ask each provider for updates, once
        grantLocationPermission()
        // Launched twice, so a duplicate registration would show up.
        launch(LaunchScreenActivity::class.java)
        launch(LaunchScreenActivity::class.java)
        // The passive provider is excluded, and the check requires GPS to be among the rest.
        val providers = locationManager.getProviders(false).filter { it != LocationManager.PASSIVE_PROVIDER }
        assertTrue(providers.contains(LocationManager.GPS_PROVIDER))
        for (provider in providers) {
            // Each provider has exactly one listener, App.locationHandler.
            assertEquals(listOf(App.locationHandler), shadowOf(locationManager).getLocationUpdateListeners(provider))
        }
    }
}
