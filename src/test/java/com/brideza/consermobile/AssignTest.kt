/*
 * Drives the detail screen's assign/unassign menu item. Each test checks the item's title,
 * confirms the dialog, then polls until the server record's employeeObjectID changes and the
 * status buttons follow. The first test hands the signed-in technician's call to e_unassigned. The
 * second opens the unassigned list and takes a call; its start button, disabled before, becomes
 * enabled.
 */
package com.brideza.consermobile

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/** Assign to me and unassign, from the detail's menu. */
class AssignTest : StandInServerTest() {

    @Test
    fun unassignGivesMyCallToTheUnassignedEmployee() {
        val detail = openService(startSignedIn(), "Replace burner valve")
        assertEquals("Unassign", menuTitle(detail))
        shadowOf(detail).clickMenuItem(R.id.action_assign_unassign)
        dialog().apply { assertEquals("Unassign this service?", message()) }.click(BUTTON_POSITIVE)
        // Polled, because the request and the screen update finish asynchronously.
        waitUntil("the call to be unassigned") { server.service("s_1002")["employeeObjectID"].asString == "e_unassigned" }
        waitUntil("the status buttons to be disabled") { !detail.findViewById<View>(R.id.startButton).isEnabled }
    }

    @Test
    fun assignToMeTakesAnUnassignedCall() {
        val list = startSignedIn()
        shadowOf(list).clickMenuItem(R.id.action_unassigned)
        val detail = openService(list, "Lift inspection")
        assertEquals("Assign to me", menuTitle(detail))
        assertFalse(detail.findViewById<View>(R.id.startButton).isEnabled)
        shadowOf(detail).clickMenuItem(R.id.action_assign_unassign)
        dialog().apply { assertEquals("Assign this service to you?", message()) }.click(BUTTON_POSITIVE)
        waitUntil("the call to be mine") { server.service("s_1008")["employeeObjectID"].asString == "e_tech1" }
        waitUntil("the status buttons to be enabled") { detail.findViewById<View>(R.id.startButton).isEnabled }
        assertTrue(detail.findViewById<View>(R.id.intransitButton).isEnabled)
    }

    /** The item's title as the menu shows it when the user opens it. */
    private fun menuTitle(detail: ServiceDetailActivity): String {
        // onPrepareOptionsMenu is called after onCreateOptionsMenu, as when the user opens the
        // menu, so a title set at either step is the one read.
        val menu = RoboMenu(detail).also { detail.onCreateOptionsMenu(it); detail.onPrepareOptionsMenu(it) }
        return menu.findItem(R.id.action_assign_unassign).title.toString()
    }
}
