package com.brideza.consermobile

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** From the launcher with no stored credentials the login screen signs the user in. */
@Config(qualifiers = "h1000dp") // a screen tall enough to show a day's calls
class SignInTest : StandInServerTest() {

    private val todaysCalls = listOf("Yearly oven maintenance", "Replace burner valve", "Mixer noise check", "Install exhaust fan (team job)")

    private fun listFromTheLauncher(): ServiceListActivity {
        grantLocationPermission()
        runBlockingStorage { done -> LocalStorage.savePermissions(GlobalScope, defaultPermissions.copy(showedLocationRational = 1)) { done() } }
        launch(LaunchScreenActivity::class.java)
        return follow(ServiceListActivity::class.java)
    }

    private fun storedEmployee(): CurrentEmployeeRetVal {
        var stored: CurrentEmployeeRetVal? = null
        runBlockingStorage { done -> LocalStorage.getCurrentEmployee(GlobalScope) { stored = it; done() } }
        return stored!!
    }

    @Test
    fun fromTheLauncherTheLoginScreenRefusesAWrongPasswordThenSignsIn() {
        val list = listFromTheLauncher()

        // Wrong password: the refusal shows, nothing is stored, the screen stays
        val login = signIn("tech1", "wrong")
        assertEquals(app.getString(R.string.message_login_refused), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(login.isFinishing)
        assertFalse(isStoredCredentials())
        assertFalse(storedEmployee().status)

        // Right password: credentials and both employee ids stored, the list shows today's calls
        login.findViewById<EditText>(R.id.loginPassword).setText("secret1")
        login.findViewById<View>(R.id.loginButton).performClick()
        waitUntil("the login screen to close") { login.isFinishing }
        returnTo(list)
        assertEquals("tech1", getPasswordItem().userName)
        assertEquals("secret1", getPasswordItem().password)
        val stored = storedEmployee()
        assertEquals("e_tech1", stored.employeeID)
        assertEquals("e_unassigned", stored.unassignedEmployeeID)
        waitUntil("today's calls") { shownTexts(list).containsAll(todaysCalls) }
        assertFalse(shownTexts(list).contains("Lift inspection"))
    }

    @Test
    fun anEmployeeAnswerOfTheWrongShapeShowsTheErrorAndKeepsTheScreen() {
        // The employee record's number is not a number
        reseed { seed -> seed.getAsJsonArray("employees")[0].asJsonObject.addProperty("employeeID", "n/a") }
        listFromTheLauncher()
        val login = signIn()
        assertEquals(app.getString(R.string.message_login_no_connection), dialog().message())
        assertFalse(login.isFinishing)
        assertFalse(isStoredCredentials())
    }

    @Test
    fun anEmptyPasswordIsCaughtBeforeAnyCall() {
        listFromTheLauncher()
        val login = signIn("tech1", "")
        assertEquals(app.getString(R.string.message_login_empty), dialog().message())
        assertEquals(0, server.requestCount("/login.html"))
        assertFalse(login.isFinishing)
    }

    @Test
    fun aCallAnswered401SignsInAgainAndCompletes() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).containsAll(todaysCalls) }
        server.dropSessions()

        // Pull to refresh: the list call is refused, the app signs in again and repeats it
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.container)
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
        refresh.isRefreshing = true
        (pulled as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val spinner = (0 until refresh.childCount).map { refresh.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
        // The spinner's closing animation has run (Robolectric runs it on the main looper only, and never
        // calls the view's own end, which hides it)
        waitUntil("the spinner to close") { !refresh.isRefreshing && spinner.animation == null }
        assertEquals(2, server.requestCount("/login.html"))
        assertTrue(shownTexts(list).containsAll(todaysCalls))
    }
}
