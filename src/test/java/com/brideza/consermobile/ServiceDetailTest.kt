/*
 * Tests the call detail screen, opened by tapping a row in a signed-in service list and following
 * the activity that the tap starts. The first test waits for the lists and the employee name,
 * which load after the screen opens. It then reads text fields and the visible texts of each
 * RecyclerView row, and finally makes the note viewer report that its page has finished so the
 * note is sent to it. The second test reads a team call's employee adapter and checks the start
 * button's state.
 */
package com.brideza.consermobile

import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A call opened from the list shows its client, times, status, people, texts and lists. */
class ServiceDetailTest : StandInServerTest() {

    @Test
    fun detailShowsTheCallWithItsContactsEmployeesWorksheetsFilesAndEquipment() {
        val detail = openService(startSignedIn(), "Yearly oven maintenance")
        fun rows(id: Int) = detail.findViewById<RecyclerView>(id).rowTexts()
        // Each list fills later, so this waits for every list and the employee name before
        // anything is asserted; an early read would find no rows.
        waitUntil("the lists and the employee") {
            rows(R.id.worksheetListView).isNotEmpty() && rows(R.id.clientFilesListView).size == 2 &&
                rows(R.id.equipmentListView).isNotEmpty() && "Tom Tech" in shownTexts(detail)
        }
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals("Acme Bakery", text(R.id.company))
        // shownTexts walks each contact row in layout order, so flatten gives each row's name or
        // label followed by its number.
        assertEquals(listOf("Anna Baker", "+1 217 555 0101", "Carl Crumb", "+1 217 555 0102", "Office:", "+1 217 555 0100"),
            rows(R.id.contactTableView).flatten())
        assertEquals("120 Main Street, Suite 4, Springfield", text(R.id.location))
        assertEquals("Completed", text(R.id.statusValue))
        assertEquals("${time(8, 0)} - ${time(9, 30)}", text(R.id.scheduledTime))
        assertEquals("${time(8, 2)} - ${time(9, 20)}", text(R.id.executedTime))
        assertEquals("Yearly oven maintenance", text(R.id.serviceAction))
        assertEquals("Maintenance report", rows(R.id.worksheetListView).single()[0])
        assertEquals(listOf("storefront.png", "contract.pdf"), rows(R.id.clientFilesListView).map { it[0] })
        // rowTexts maps the attached children, so a list with no rows gives an empty list.
        assertEquals(emptyList<List<String>>(), rows(R.id.serviceFilesListView))
        assertEquals(listOf("Commercial oven", "General", "Serial number:", "OV-900-1234"), rows(R.id.equipmentListView).single())

        // The note is pushed into its viewer once the viewer page has loaded
        val note = detail.findViewById<WebView>(R.id.notePlaceholder)
        // The WebView loads nothing under Robolectric, so the test calls its client's
        // onPageFinished with the viewer's URL itself, which is what sends the note.
        shadowOf(note).webViewClient.onPageFinished(note, "file:///android_asset/richviewer.html")
        // NO_WRAP keeps the Base64 text on one line with no trailing newline, as it must be to
        // equal the single-quoted argument.
        val base64 = Base64.encodeToString("<p>Check door seal</p>".toByteArray(), Base64.NO_WRAP)
        assertEquals("setBase64Content('$base64')", shadowOf(note).lastEvaluatedJavascript)
    }

    @Test
    fun aTeamCallListsAllItsEmployeesAndOnlyItsOwnerChangesItsStatus() {
        val detail = openService(startSignedIn(), "Install exhaust fan (team job)")
        val employees = detail.findViewById<ListView>(R.id.employeeListView)
        // The adapter fills after the screen opens, so this waits for its three entries.
        waitUntil("the team") { employees.adapter.count == 3 }
        assertEquals(listOf("Max Field", "Tom Tech", "Olivia Office"), (0 until 3).map { employees.adapter.getItem(it) })
        // The default user is tech1, and here the start button stays disabled.
        assertFalse(detail.findViewById<View>(R.id.startButton).isEnabled)
    }

    /**
     * Builds the expected text through ConserDate and getTimeLocal so it matches the screen's
     * local time format; time(9, 30) gives today's 09:30 in that format.
     */
    private fun time(hour: Int, minute: Int) = ConserDate().apply { updateTime(hour, minute, 0) }.getTimeLocal()
}
