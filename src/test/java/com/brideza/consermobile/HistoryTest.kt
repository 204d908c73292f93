/*
 * Robolectric tests check the history menu of a service detail. It lists the client's calls in a
 * spinner dialog; a chosen past call replaces the current one on the same screen, with starting
 * and adding worksheets disabled. The home button brings back the current call rather than closing
 * the screen. The second test removes a past call's address to check that the location view hides
 * for it and reappears on returning.
 */
package com.brideza.consermobile

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The client's history lists its calls; one opens read-only over the current call and closes back. */
class HistoryTest : StandInServerTest() {

    @Test
    fun historyListsTheClientsCallsAndOpensOneReadOnlyThenClosesBack() {
        val detail = openService(startSignedIn(), "Mixer noise check")
        val action = detail.findViewById<TextView>(R.id.serviceAction)
        shadowOf(detail).clickMenuItem(R.id.action_history)

        val picker = dialog()
        val spinner = picker.findViewById<Spinner>(R.id.valuesSpinner)!!
        // Each entry's text is read from the spinner's adapter, which holds every entry whether or
        // not it is shown.
        val entries = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
        // Acme's calls, latest first
        assertEquals(listOf("Dough sheeter repair", "Proofer check", "Fridge thermostat", "Mixer noise check",
            "Yearly oven maintenance", "Oven installation"), entries.map { it.substringAfter(" ") })
        // Entries are matched by their ending, the call's action, since their start is something
        // else.
        spinner.setSelection(entries.indexOfFirst { it.endsWith("Yearly oven maintenance") })
        picker.click(BUTTON_POSITIVE)

        // The past call loads asynchronously into the same detail screen.
        waitUntil("the past call") { action.text == "Yearly oven maintenance" }
        // A past call shows the constraint message, disables Start and hides adding a worksheet.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.constraintMessage).visibility)
        assertFalse(detail.findViewById<View>(R.id.startButton).isEnabled)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.worksheetAddButton).visibility)
        // Its worksheet opens read-only
        val worksheets = detail.findViewById<RecyclerView>(R.id.worksheetListView)
        waitUntil("its worksheet") { worksheets.childCount == 1 }
        worksheets.getChildAt(0).performClick()
        // The worksheet of a past call is started with the readOnlyActivity extra set to true.
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("readOnlyActivity", false))

        // Home restores the current call on the same screen instead of finishing it.
        shadowOf(detail).clickMenuItem(android.R.id.home)
        assertEquals("Mixer noise check", action.text)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.constraintMessage).visibility)
        assertTrue(detail.findViewById<View>(R.id.startButton).isEnabled)
        assertFalse(detail.isFinishing)
    }

    @Test
    fun aPastCallWithoutAnAddressHidesItAndClosingBackShowsTheCallsAddress() {
        // The oldest call has no address on record
        reseed { seed ->
            seed.getAsJsonArray("services").map { it.asJsonObject }.first { it["_id"].asString == "s_1010" }
                .apply { remove("event_location"); remove("event_location_noapt") }
        }
        val detail = openService(startSignedIn(), "Mixer noise check")
        val action = detail.findViewById<TextView>(R.id.serviceAction)
        val location = detail.findViewById<View>(R.id.location)
        shadowOf(detail).clickMenuItem(R.id.action_history)
        val picker = dialog()
        val spinner = picker.findViewById<Spinner>(R.id.valuesSpinner)!!
        spinner.setSelection((0 until spinner.adapter.count).indexOfFirst { spinner.adapter.getItem(it).toString().endsWith("Oven installation") })
        picker.click(BUTTON_POSITIVE)
        waitUntil("the past call") { action.text == "Oven installation" }
        // The location view hides when the past call has no address.
        assertEquals(View.GONE, location.visibility)

        shadowOf(detail).clickMenuItem(android.R.id.home)
        assertEquals("Mixer noise check", action.text)
        // The current call still has its address, so returning makes the view visible again.
        assertEquals(View.VISIBLE, location.visibility)
    }
}
