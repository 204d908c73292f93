/*
 * Drives EditServiceActivity for service s_1002 and plays the part of its three WebView editors by
 * hand. Each page load is fired, the Base64 content the app pushes is decoded and compared, and
 * each script the app evaluates is answered with JSON text. The tests cover full-screen note
 * editing, date checks before sending, removing and adding files and worksheets, version
 * conflicts, and cancelling with edits. openEditor must finish loadEditors before any save. Each
 * save needs readEditors to answer the note, memo and material reads. Results are checked on the
 * server's stored service, files and worksheets.
 */
package com.brideza.consermobile

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/** Edit service and full-screen text, from the service detail's edit menu. */
class EditServiceTest : StandInServerTest() {

    /**
     * HTML escaping is off, so text such as <p> stays as written inside the JSON string.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The page's answer to the script the app ran last (getContent() answers a JSON string). */
    private fun WebView.answer(text: String?) =
        shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(text?.let { gson.toJson(it) })

    /** The text the app last put into the page with setBase64Content. */
    private fun WebView.content(): String = String(Base64.decode(
        shadowOf(this).lastEvaluatedJavascript.substringAfter("('").substringBefore("')"), Base64.DEFAULT))

    /** The page that the app loaded has finished loading. */
    private fun pageLoaded(view: WebView) = shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)

    private fun rows(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).childCount

    /** Service 1002 (two files, one worksheet) opened from the list, and its editor. */
    private fun openEditor(): Pair<ServiceDetailActivity, EditServiceActivity> {
        val list = startSignedIn().findViewById<RecyclerView>(R.id.serviceListView)
        // Rows are looked up again on every poll, because the list fills asynchronously.
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.action).text == "Replace burner valve" }
        waitUntil("the list") { row() != null }
        row()!!.performClick()
        val detail = follow(ServiceDetailActivity::class.java)
        // Waits for one worksheet and two files, so the later removals find their rows.
        waitUntil("the detail's lists") { rows(detail, R.id.worksheetListView) == 1 && rows(detail, R.id.serviceFilesListView) == 2 }
        shadowOf(detail).clickMenuItem(R.id.action_edit_clicked)
        val edit = follow(EditServiceActivity::class.java)
        loadEditors(edit)
        return detail to edit
    }

    /** Each editor page loads, takes the service's text, and hands it back when read. */
    private fun loadEditors(edit: EditServiceActivity) {
        val s = server.service("s_1002")
        // Each editor's page is marked finished, its pushed content is compared with the service's
        // field, then its script is answered with null and then with the text.
        for ((view, text) in listOf(edit.notePlaceholder to s["note"].asString, edit.memoPlaceholder to s["memo"].asString,
                edit.materialPlaceholder to s["bom"].asString)) {
            pageLoaded(view)
            // content() decodes, with Base64.DEFAULT, the argument between (' and ') of the last
            // script run in that view.
            assertEquals(text, view.content())
            // answer() encodes the text as a JSON string before passing it to the script's
            // callback. A null text is passed on as null.
            view.answer(null)
            view.answer(text)
        }
    }

    /** Answers the reads of note, memo and material (memo and material as the service has them). */
    private fun readEditors(edit: EditServiceActivity, note: String) {
        edit.notePlaceholder.answer(note)
        edit.memoPlaceholder.answer(server.service("s_1002")["memo"].asString)
        edit.materialPlaceholder.answer(server.service("s_1002")["bom"].asString)
    }

    /**
     * Runs the main looper's pending tasks, so the screen reflects the clicks before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The editor's result reaches the detail, which comes back to the front. */
    private fun backToDetail(detail: ServiceDetailActivity, edit: EditServiceActivity) {
        // Passes the editor's result code and intent to the detail, as finishing would in the app.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        returnTo(detail)
    }

    /** Taps save and answers the reads of note, memo and material. */
    private fun save(edit: EditServiceActivity, note: String) {
        // The save reads all three editors, so their answers must come after the click.
        shadowOf(edit).clickMenuItem(R.id.action_save_service_clicked)
        readEditors(edit, note)
    }

    @Test
    fun noteEditedInFullScreenIsSavedAndShownOnTheDetail() {
        val (detail, edit) = openEditor()
        edit.findViewById<View>(R.id.noteFullScreenButton).performClick()
        // The note read started by the button is answered with empty text.
        edit.notePlaceholder.answer("")
        val full = follow(TextFullScreenActivity::class.java)
        assertEquals("Notes", full.title)
        // The full-screen page is the rich text editor HTML.
        assertTrue(shadowOf(full.textPlaceholder).lastLoadedUrl.endsWith("richtexteditor.html"))
        pageLoaded(full.textPlaceholder)

        // The user types the note and goes back: the text is handed back to the editor
        full.onBackPressed()
        // Back reads the page's text, and that answer becomes the activity's OK result.
        full.textPlaceholder.answer("<p>Gas smell near the valve</p>")
        assertEquals(Activity.RESULT_OK, shadowOf(full).resultCode)
        shadowOf(edit).receiveResult(full.intent, Activity.RESULT_OK, shadowOf(full).resultIntent)
        // The returned note is pushed into the editor's own page.
        assertEquals("<p>Gas smell near the valve</p>", edit.notePlaceholder.content())

        save(edit, "<p>Gas smell near the valve</p>")
        waitUntil("the editor to close") { edit.isFinishing }
        assertEquals("<p>Gas smell near the valve</p>", server.service("s_1002")["note"].asString)
        // The save raises the version from 1 to 2.
        assertEquals(2, server.service("s_1002")["version"].asLong)

        backToDetail(detail, edit)
        assertEquals("<p>Gas smell near the valve</p>", detail.findViewById<WebView>(R.id.notePlaceholder).content())
    }

    @Test
    fun theFullScreenEditorsTimerEndsWhenItCloses() {
        val (_, edit) = openEditor()
        // Timer threads are found by their Timer- name prefix. The difference with the earlier set
        // isolates the timer the full-screen screen started.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it.isAlive }.toSet()
        val before = timers()
        edit.findViewById<View>(R.id.noteFullScreenButton).performClick()
        edit.notePlaceholder.answer("")
        val full = follow(TextFullScreenActivity::class.java)
        val own = timers() - before
        assertEquals(1, own.size)

        full.onBackPressed()
        full.textPlaceholder.answer("")
        destroy(full)
        // After destroy, that timer's thread must end.
        waitUntil("its timer to end") { own.none { it.isAlive } }
    }

    @Test
    fun aStartAfterTheEndIsRefusedAndNothingIsSentThenTheMovedCallIsSaved() {
        val (_, edit) = openEditor()
        val tomorrow = LocalDate.now().plusDays(1)
        // Moving only the start to tomorrow puts it after the unchanged end.
        pickDate(edit, R.id.startDateButton, tomorrow)
        assertEquals(ConserDate(tomorrow.year, tomorrow.monthValue, tomorrow.dayOfMonth).getDateAsString(App.preferences.prefDateFormat),
            edit.findViewById<Button>(R.id.startDateButton).text)

        // The request count before the save, to show that the refused save sends nothing.
        val sent = server.requestCount("/api/v1/services")
        save(edit, "")
        assertEquals(app.getString(R.string.message_wrong_date_time), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(edit.isFinishing)
        assertEquals(sent, server.requestCount("/api/v1/services"))
        assertEquals(1, server.service("s_1002")["version"].asLong)

        // The end moved to tomorrow as well: the call is saved, at its times, on the new day
        pickDate(edit, R.id.endDateButton, tomorrow)
        save(edit, "")
        waitUntil("the editor to close") { edit.isFinishing }
        val saved = server.service("s_1002")
        // The times of day are kept: 10:00 and 11:30 local on the new day. The stored offsets are
        // converted to the system zone before comparing.
        assertEquals(tomorrow.atTime(10, 0), OffsetDateTime.parse(saved["start_date"].asString).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime())
        assertEquals(tomorrow.atTime(11, 30), OffsetDateTime.parse(saved["end_date"].asString).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime())
    }

    private fun pickDate(edit: EditServiceActivity, button: Int, date: LocalDate) {
        edit.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as android.app.DatePickerDialog).apply {
            // DatePickerDialog months start at zero, hence monthValue − 1; March is 2.
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the date the listener set reach the button text.
        idle()
    }

    @Test
    fun aRemovedFileAndWorksheetAreDeletedAndAnAddedPhotoUploadedOnSave() {
        val (detail, edit) = openEditor()
        // The row of quote-Q-2031.pdf is found by name and its remove button is tapped, leaving
        // burner-before.jpg.
        val files = edit.findViewById<RecyclerView>(R.id.serviceFilesListView)
        (0 until files.childCount).map { files.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.fileNameValue).text == "quote-Q-2031.pdf" }
            .findViewById<View>(R.id.removeFileButton).performClick()
        edit.findViewById<RecyclerView>(R.id.worksheetListView).getChildAt(0).findViewById<View>(R.id.removeWorksheetButton).performClick()
        idle()
        assertEquals(listOf("burner-before.jpg"), (0 until files.childCount).map { files.getChildAt(it).findViewById<TextView>(R.id.fileNameValue).text })
        assertEquals(0, rows(edit, R.id.worksheetListView))
        // Adds one gallery photo, which brings the list back to two rows.
        pickGalleryPhoto(edit, R.id.serviceFileAddButton)
        idle()
        assertEquals(2, files.childCount)

        // The deletes and the upload reach the server only now. Afterwards it holds burner-before
        // plus one new .jpg, and ws_1002a is gone.
        save(edit, "")
        waitUntil("the editor to close") { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val stored = server.files("s_1002").map { it.asJsonObject }
        assertEquals("f_burner_before", stored[0]["serverName"].asString)
        assertTrue(stored.size == 2 && stored[1]["name"].asString.endsWith(".jpg"))
        assertNull(server.worksheet("ws_1002a"))
        backToDetail(detail, edit)
        // The adapter's items are compared with the server's files as sets of names.
        val shown = detail.findViewById<RecyclerView>(R.id.serviceFilesListView).adapter as FileRecyclerAdapter
        waitUntil("the detail's lists") {
            rows(detail, R.id.worksheetListView) == 0 && shown.getItems().map { it.name }.toSet() == stored.map { it["name"].asString }.toSet()
        }
    }

    @Test
    fun aConflictAsksAndSaveForcesTheEdit() {
        val (_, edit) = openEditor()
        // Raising the server's version makes the editor's copy stale, so the save meets a
        // conflict.
        server.bumpVersion("s_1002")
        save(edit, "<p>Mine</p>")
        assertEquals(app.getString(R.string.question_resolve_conflict), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        // Forcing the save reads the editors again, so they are answered once more. The write
        // lands as version 3.
        readEditors(edit, "<p>Mine</p>")
        waitUntil("the editor to close") { edit.isFinishing }
        assertEquals("<p>Mine</p>", server.service("s_1002")["note"].asString)
        assertEquals(3, server.service("s_1002")["version"].asLong)
    }

    @Test
    fun aConflictCancelledReloadsTheStandInsVersion() {
        val (_, edit) = openEditor()
        server.bumpVersion("s_1002")
        save(edit, "<p>Mine</p>")
        // Negative declines the forced save.
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        // The editors are reloaded with the stand-in's service, and its version is the one saved against
        waitUntil("the editors to reload") { shadowOf(edit.notePlaceholder).reloadInvocations == 1 }
        loadEditors(edit)
        save(edit, "<p>Mine</p>")
        waitUntil("the editor to close") { edit.isFinishing }
        assertEquals("<p>Mine</p>", server.service("s_1002")["note"].asString)
        assertEquals(3, server.service("s_1002")["version"].asLong)
    }

    @Test
    fun cancelWithEditsAsksBeforeDiscarding() {
        val (_, edit) = openEditor()
        edit.findViewById<RecyclerView>(R.id.worksheetListView).getChildAt(0).findViewById<View>(R.id.removeWorksheetButton).performClick()
        // Back with a removed worksheet reads the editors before asking.
        edit.onBackPressed()
        readEditors(edit, "")
        assertEquals(app.getString(R.string.question_cancel_changes), dialog().message())
        // Negative keeps the editor open.
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(edit.isFinishing)

        edit.onBackPressed()
        readEditors(edit, "")
        // Positive discards the edits. The result is RESULT_CANCELED, the version stays 1, and the
        // worksheet stays on s_1002.
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).resultCode)
        assertEquals(1, server.service("s_1002")["version"].asLong)
        assertEquals("s_1002", server.worksheet("ws_1002a")["serviceObjectID"].asString)
    }
}
