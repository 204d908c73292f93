/*
 * Tests sign-out from the drawer. It checks the login screen that follows, the single logout
 * request, the forgotten password and the absence of any new login. It also checks that the same
 * list, resumed for the next user, shows that user's menu rights.
 */
package com.brideza.consermobile

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.brideza.consermobile.ui.login.LoginScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The drawer's sign-out button signs out on the server, forgets the password and shows the login screen. */
class SignOutTest : StandInServerTest() {

    @Test
    fun signOutFromTheDrawerShowsTheLoginScreen() {
        val list = startSignedIn()
        waitUntil("today's calls") { shownTexts(list).contains("Yearly oven maintenance") }

        // The login count before sign-out; the later equal count shows that no sign-in happened
        // again.
        val logins = server.requestCount("/login.html")
        signOut(list)

        val login = follow(LoginScreenActivity::class.java)
        // The login screen comes up with the last user's name already filled in.
        assertEquals("tech1", login.findViewById<EditText>(R.id.loginUserName).text.toString())
        assertEquals(1, server.requestCount("/logout"))
        // The password is forgotten: the list's reload, answered 401, doesn't sign the user in again
        assertFalse(isStoredCredentials())
        // Waiting for the drawer to close gives the list's reload time to run before the count is
        // compared.
        waitUntil("the drawer to close") { !list.hamburgerMenuOpen }
        assertEquals(logins, server.requestCount("/login.html"))
    }

    @Test
    fun theNextUserGetsTheirOwnMenuRights() {
        val list = startSignedIn("office1", "secret2")
        fun selectEmployee() = list.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_select_employee)
        assertTrue(selectEmployee().isVisible)
        signOut(list)

        val login = signIn("tech1", "secret1")
        waitUntil("the login screen to close") { login.isFinishing }
        // The same list activity is resumed, so the menu's visibility must be worked out again for
        // tech1 and not kept from office1.
        returnTo(list)
        waitUntil("tech1's calls") { shownTexts(list).contains("Yearly oven maintenance") }
        assertFalse(selectEmployee().isVisible)
    }
}
