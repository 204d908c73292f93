/*
 * Walks a service call through its statuses on the detail screen and checks what StubServer stored
 * for it. The first test sets a simulated GPS fix, then presses in transit, start and stop; it
 * confirms each dialog and reads the call back with server.service. There assertStamped checks the
 * status code (5 in transit, 3 started, 4 completed), the "lat,long" position and a timestamp near
 * now. The completion dialogs then open the next call in the list. The second test shows
 * completion refused until the call has a photo, uploaded here through DataSource rather than the
 * camera screen.
 */
package com.brideza.consermobile

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime

/** In transit, start and complete change the call's status, stamped with the time and position. */
class StatusChangeTest : StandInServerTest() {

    @Test
    fun inTransitStartAndCompleteAreStoredStampedAndTheNextCallOpens() {
        // The call is picked from the signed-in list by the text it shows; s_1002 is the id this
        // test then reads back from the server.
        val list = startSignedIn()
        val detail = openService(list, "Replace burner valve")
        // The fix has to be known before any button is pressed, or the stamps would carry an older
        // or empty position instead of the one assertStamped expects.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.8; longitude = -89.6 })
        // The comparison is on the exact string, so 39.8 and -89.6 must come out with no extra
        // digits, the same form assertStamped checks.
        waitUntil("the position") { App.locationHandler.lastLocationAsString == "39.8,-89.6" }
        val status = detail.findViewById<TextView>(R.id.statusValue)

        // press clicks the button, checks the confirmation text and answers yes, so the status
        // request is only sent after the positive button.
        detail.press(R.id.intransitButton, "Set yourself in transit to this service?")
        waitUntil("in transit on screen") { status.text == "Technician in transit" }
        // Status 5 plus real_transit_start and real_transit_start_geolocation;
        // StubServer.updateService rejects a real_transit_start that is not an ISO date with
        // offset, so a stored value always parses here.
        assertStamped(server.service("s_1002"), 5, "real_transit_start")

        detail.press(R.id.startButton, "Start this service now?")
        waitUntil("in progress on screen") { status.text == "In progress" }
        assertStamped(server.service("s_1002"), 3, "real_start_date")

        // The call has a photo of today by tech1, so the forced photo is there: the app only offers to add more
        detail.findViewById<View>(R.id.stopButton).performClick()
        // Answering no to more pictures is what leads on to the completion question; the stop
        // button does not complete the call on its own.
        dialog().apply { assertEquals("Do you want to add more pictures?", message()) }.click(BUTTON_NEGATIVE)
        dialog().apply { assertEquals("Mark this service as completed?", message()) }.click(BUTTON_POSITIVE)
        // Waits on the stored status, not the screen, because assertStamped then reads the stored
        // copy.
        waitUntil("completed on the stand-in") { server.service("s_1002")["status"].asInt == 4 }
        assertStamped(server.service("s_1002"), 4, "real_end_date")

        // Mixer noise check follows in the list: open it and set out for it
        dialog().apply { assertEquals("Another service follows. What do you want to do?", message()) }.click(BUTTON_NEUTRAL)
        // Choosing the next call closes this detail screen before the next one is started from the
        // list.
        assertTrue(detail.isFinishing)
        returnTo(list)
        val next = follow(ServiceDetailActivity::class.java)
        assertEquals("Mixer noise check", next.findViewById<TextView>(R.id.serviceAction).text)
        dialog().apply { assertEquals("Set yourself in transit to this service?", message()) }.click(BUTTON_POSITIVE)
        // StubServer's touch adds one to version on each accepted update, so this waits for the
        // transit update of s_1003 to land before its stamp is checked.
        waitUntil("the next call stamped") { server.service("s_1003")["version"].asInt == 2 }
        assertStamped(server.service("s_1003"), 5, "real_transit_start")
    }

    @Test
    fun completingIsRefusedWithoutAPhotoAndGoesOnOnceTheCallHasOne() {
        // The day's unassigned call, taken by tech1: it has no photo, and no call follows it in its list
        val list = startSignedIn()
        // Switches the list to the unassigned calls, where this test's call is listed.
        shadowOf(list).clickMenuItem(R.id.action_unassigned)
        val detail = openService(list, "Lift inspection")
        shadowOf(detail).clickMenuItem(R.id.action_assign_unassign)
        dialog().apply { assertEquals("Assign this service to you?", message()) }.click(BUTTON_POSITIVE)
        // Both conditions together mean the assignment was applied and shown: the stop button is
        // enabled and the assignee's name appears on the screen.
        waitUntil("the call to be mine") { detail.findViewById<View>(R.id.stopButton).isEnabled && "Tom Tech" in shownTexts(detail) }

        detail.findViewById<View>(R.id.stopButton).performClick()
        // With no photo the app only informs; the unchanged status 1 on the server shows no
        // completion request got through.
        dialog().apply { assertEquals("Add at least one picture before completing.", message()) }.click(BUTTON_POSITIVE)
        assertEquals(1, server.service("s_1008")["status"].asInt)

        // A photo is uploaded to the call (as the camera flow does), and the user comes back to the detail
        val photo = File(app.cacheDir, "lift.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16)) }
        // StubServer.confirmUpload stores this fileSize as the entry's size and needs the name, or
        // it answers 400.
        val confirmation = FileUploadConfirmation().apply { name = photo.name; fileSize = photo.length() }
        // runBlockingStorage holds the test until the upload callback calls done, so the photo
        // exists on the server before the detail screen is shown again.
        runBlockingStorage { done -> DataSource.uploadAttachment(app.cacheDir, photo.name, "s_1008", confirmation) { done() } }
        returnTo(detail)
        val files = detail.findViewById<RecyclerView>(R.id.serviceFilesListView)
        // The row is matched by the uploaded file's name, which StubServer keeps as sent when no
        // other file of the call has it.
        waitUntil("the photo in the list") { files.rowTexts().any { "lift.jpg" in it } }

        detail.findViewById<View>(R.id.stopButton).performClick()
        dialog().apply { assertEquals("Do you want to add more pictures?", message()) }.click(BUTTON_NEGATIVE)
        dialog().apply { assertEquals("Mark this service as completed?", message()) }.click(BUTTON_POSITIVE)
        waitUntil("completed on the stand-in") { server.service("s_1008")["status"].asInt == 4 }
        // Checked on the server first and then on screen, so a screen that does not refresh after
        // completing also fails.
        waitUntil("completed on screen") { detail.findViewById<TextView>(R.id.statusValue).text == "Completed" }
    }

    private fun ServiceDetailActivity.press(button: Int, question: String) {
        findViewById<View>(button).performClick()
        dialog().apply { assertEquals(question, message()) }.click(BUTTON_POSITIVE)
    }

    /**
     * Worked example: stamp "real_end_date" reads real_end_date for the time and
     * real_end_date_geolocation for the position. The age is taken as an absolute value so a stamp
     * slightly ahead of the test clock still passes, within two minutes either way.
     */
    private fun assertStamped(service: JsonObject, status: Int, stamp: String) {
        assertEquals(status, service["status"].asInt)
        assertEquals("39.8,-89.6", service["${stamp}_geolocation"].asString)
        val age = Duration.between(OffsetDateTime.parse(service[stamp].asString), OffsetDateTime.now())
        assertTrue("$stamp is $age old", age.abs() < Duration.ofMinutes(2))
    }
}
