/*
 * Robolectric tests cover the launch screen's handling of the location permission. A first start
 * shows the explanation and asks for fine and coarse location; whatever the answer, the service
 * list opens, and showedLocationRational is stored as 1. A later start either opens the list
 * without asking when the permission is granted or, after a refusal, does not ask again. The
 * stored flag is read through LocalStorage with the same callback style the app uses.
 */
package com.brideza.consermobile

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The launcher explains and asks for the location permission, then opens the service list. */
class LaunchTest : StandInServerTest() {

    @Test
    fun firstStartExplainsAsksAndOpensTheListWhateverTheAnswer() {
        val launcher = launch(LaunchScreenActivity::class.java)
        val explanation = launcher.findViewById<View>(R.id.permissionLayout)
        // The explanation appears only after the stored permissions have been read, hence the
        // wait.
        waitUntil("the explanation") { explanation.visibility == View.VISIBLE }

        launcher.findViewById<View>(R.id.continueButton).performClick()
        // The request is made asynchronously after Continue is tapped.
        waitUntil("the permission request") { shadowOf(launcher).lastRequestedPermission != null }
        val request = shadowOf(launcher).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))

        // The user refuses: the list opens all the same, and the explanation is not shown again
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // A refusal still leads on to the service list.
        follow(ServiceListActivity::class.java)
        assertTrue(launcher.isFinishing)
        var shown = -1
        // A stored showedLocationRational of 1 records that the explanation has been shown, so
        // later starts skip it.
        runBlockingStorage { done -> LocalStorage.getPermissions(GlobalScope, defaultPermissions) { shown = it.showedLocationRational; done() } }
        assertEquals(1, shown)
    }

    @Test
    fun aRefusalAtALaterStartOpensTheListWithoutAskingAgain() {
        // The user refuses and the system dialog closes over the launcher
        val (launcher, request) = refuseLocationAtALaterStart()
        // Brings the launcher back to the front, as when the system dialog closes.
        returnTo(launcher)
        follow(ServiceListActivity::class.java)
        // Keeps the list in front for a full second, so any repeated request would have time to be
        // made.
        val end = System.currentTimeMillis() + 1000
        waitUntil("a second of the list in front") { System.currentTimeMillis() >= end }
        // The same request object means no new permission request was made.
        assertSame(request, shadowOf(launcher).lastRequestedPermission)
    }

    @Test
    fun laterStartWithThePermissionGrantedOpensTheListWithoutAsking() {
        grantLocationPermission()
        // Storing showedLocationRational as 1 makes this a later start rather than the first one.
        runBlockingStorage { done -> LocalStorage.savePermissions(GlobalScope, defaultPermissions.copy(showedLocationRational = 1)) { done() } }
        val launcher = launch(LaunchScreenActivity::class.java)
        follow(ServiceListActivity::class.java)
        assertNull(shadowOf(launcher).lastRequestedPermission)
        // The explanation stays INVISIBLE rather than GONE when it is never shown.
        assertEquals(View.INVISIBLE, launcher.findViewById<View>(R.id.permissionLayout).visibility)
    }
}
