package com.brideza.consermobile

import android.view.View
import android.widget.EditText
import com.brideza.consermobile.ui.login.LoginScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J3: the drawer's sign-out button signs out on the server, forgets the password and shows the login screen. */
class SignOutTest : StandInServerTest() {

    @Test
    fun signOutFromTheDrawerShowsTheLoginScreen() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).contains("Yearly oven maintenance") }

        shadowOf(list).clickMenuItem(android.R.id.home)
        waitUntil("the drawer to open") { list.hamburgerMenuOpen }
        val logins = server.requestCount("/login.html")
        list.findViewById<View>(R.id.logOutButton).performClick()

        val login = follow(LoginScreenActivity::class.java)
        assertEquals("tech1", login.findViewById<EditText>(R.id.loginUserName).text.toString())
        assertEquals(1, server.requestCount("/logout"))
        // The password is forgotten: the list's reload, answered 401, doesn't sign the user in again
        assertFalse(isStoredCredentials())
        waitUntil("the drawer to close") { !list.hamburgerMenuOpen }
        assertEquals(logins, server.requestCount("/login.html"))
    }
}
