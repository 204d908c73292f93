/*
 * Tests a service's worksheets: adding one from a report template, the web form, saving, version
 * conflicts, deletion, signing, the PDF and sharing by e-mail, against StubServer's worksheet and
 * report routes. The form's scripts never run: the shadow WebView records the last URL loaded and
 * the last script evaluated. The tests answer that script by calling its recorded callback with a
 * JSON-encoded value, as evaluateJavascript would. openWorksheet opens the single worksheet
 * ws_1001a of one call, save answers getDocumentProperties() with given field values, and
 * storedValues parses what the server kept. The stored version counts accepted updates, since
 * StubServer's touch adds one to it each time.
 */
package com.brideza.consermobile

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The call's worksheets, adding one from a template, the form page, saving, conflicts, signing, the PDF and sharing. */
class WorksheetTest : StandInServerTest() {

    /**
     * The values the page returns on save; a boolean and an empty signature string check that
     * types and empty values reach requiredFieldsValue unchanged.
     */
    private val edited = mapOf("work_done" to "Replaced the thermostat", "hours" to "2", "parts_replaced" to true, "customer_signature" to "")

    @Test
    fun addingFromAChosenTemplateCreatesAndListsItAndCancelCreatesNothing() {
        // The chosen call starts with no worksheets, which is what lets single() below prove that
        // Cancel created none.
        val detail = openService(startSignedIn(), "Mixer noise check")
        val worksheets = detail.findViewById<RecyclerView>(R.id.worksheetListView)

        detail.findViewById<View>(R.id.worksheetAddButton).performClick()
        // Cancel on the first picker: the assertion on the list after the second picker shows it
        // sent no create request.
        dialog().click(BUTTON_NEGATIVE)

        detail.findViewById<View>(R.id.worksheetAddButton).performClick()
        val picker = dialog()
        val spinner = picker.findViewById<Spinner>(R.id.valuesSpinner)!!
        // The titles come from StubServer.reportList in the seed's order, so index 1 is the
        // installation template.
        assertEquals(listOf("Maintenance report", "Installation report"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(1)
        picker.click(BUTTON_POSITIVE)

        // Only the chosen one is listed: Cancel created nothing
        waitUntil("the new worksheet in the list") { worksheets.rowTexts().isNotEmpty() }
        // "# 3" is the worksheet counter: StubServer.createWorksheet hands out one more than the
        // highest numeric counter seeded, so a seed whose highest is 2 gives 3.
        assertEquals(listOf("Installation report", "# 3"), worksheets.rowTexts().single().take(2))
        worksheets.getChildAt(0).performClick()
        // The row's click starts the worksheet screen with the id the app generated; the server
        // copy is then looked up by that id.
        val id = shadowOf(app).nextStartedActivity.getStringExtra("worksheetID")!!
        val stored = server.worksheet(id)
        assertEquals("r_install", stored["reportObjectID"].asString)
        assertEquals("s_1003", stored["serviceObjectID"].asString)
        // StubServer fills clientObjectID from the service's customer when the app sends none, so
        // this holds either way.
        assertEquals("c_acme", stored["clientObjectID"].asString)
    }

    @Test
    fun openingShowsTheFormAndSavingEditsStoresTheFormsValues() {
        val sheet = openWorksheet()
        // Opening shows the read-only form; StubServer treats any ro value other than "false" as
        // read-only.
        assertEquals(formURL(readOnly = true), shadowOf(sheet.webView).lastLoadedUrl)
        // The web view has the session to load the stand-in's form of this worksheet
        val form = URL(formURL(readOnly = true)).openConnection()
        form.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(formURL(readOnly = true)))
        // The title is the report title, " #" and the worksheet counter, so "#1" is the seeded
        // counter of ws_1001a.
        assertTrue(String(form.getInputStream().readBytes()).contains("<title>Maintenance report #1</title>"))

        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // The edit menu reloads the same form with ro=false, which leaves its fields enabled.
        assertEquals(formURL(readOnly = false), shadowOf(sheet.webView).lastLoadedUrl)
        save(sheet)
        // Version 2 means exactly one accepted update after the seed's version 1.
        waitUntil("the worksheet to be stored") { server.worksheet("ws_1001a")["version"].asLong == 2L }
        // Both sides go through JSON trees, so field order does not matter; requiredFieldsValue is
        // stored as a string and parsed again by storedValues.
        assertEquals(JsonParser.parseString(JSONObject(edited).toString()), storedValues())
        // After a save the form is loaded again in view mode.
        waitUntil("the form back in view mode") { shadowOf(sheet.webView).lastLoadedUrl == formURL(readOnly = true) }
    }

    @Test
    fun aWorksheetListedWithoutAVersionOpens() {
        // Removes version from the first seeded worksheet before the app starts; opening must
        // still reach the read-only form.
        reseed { seed -> seed.getAsJsonArray("worksheets")[0].asJsonObject.remove("version") }
        assertEquals(formURL(readOnly = true), shadowOf(openWorksheet().webView).lastLoadedUrl)
    }

    @Test
    fun aValueWithAQuoteOrABackslashIsSavedAsTyped() {
        val sheet = openWorksheet()
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // Replaces work_done in edited with a value holding a double quote, a slash and a
        // backslash; the rest of the fields stay as edited.
        val typed = edited + ("work_done" to "Replaced the 3/4\" gas cock, C:\\parts")
        save(sheet, typed)
        waitUntil("the worksheet to be stored") { server.worksheet("ws_1001a")["version"].asLong == 2L }
        // Equality after the round trip shows neither character was lost or escaped twice between
        // the page string and the stored string.
        assertEquals(JsonParser.parseString(JSONObject(typed).toString()), storedValues())
    }

    @Test
    fun savingOverAnotherUsersChangeAsksAndForcingSaves() {
        val sheet = openWorksheet()
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // Edit mode fetches the worksheet again; the count is per path without query, so 2 means
        // the open and this re-read. Only after it is the version raised, so the app holds version
        // 1 while the server has 2.
        waitUntil("the version to be read again") { server.requestCount("/api/v1/worksheet/ws_1001a") == 2 }
        server.bumpVersion("ws_1001a")

        // The save now carries a stale version, so StubServer.updateWorksheet answers 409 and the
        // app asks before overwriting.
        save(sheet)
        dialog().apply { assertEquals("The worksheet was changed by someone else. Overwrite?", message()) }.click(BUTTON_POSITIVE)
        // After Overwrite the app asks the page for its values again, and the answer below is what
        // the forced save sends.
        assertEquals("getDocumentProperties();", shadowOf(sheet.webView).lastEvaluatedJavascript)
        shadowOf(sheet.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONObject(edited).toString()))
        // Version 3: 2 from bumpVersion, then one more from the forced save, which passes the
        // version check because fo=true skips it.
        waitUntil("the forced save") { server.worksheet("ws_1001a")["version"].asLong == 3L }
        assertEquals(JsonParser.parseString(JSONObject(edited).toString()), storedValues())
    }

    @Test
    fun savingAWorksheetDeletedMeanwhileSaysSo() {
        val sheet = openWorksheet()
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // Deleting ws_1001a on the server while the form is open makes the save get a 404, which
        // the app reports as deleted.
        runBlockingStorage { done -> DataSource.deleteWorksheet("ws_1001a") { done() } }
        save(sheet)
        assertEquals("This worksheet has been deleted.", dialog().message())
    }

    @Test
    fun thePdfMenuDownloadsTheWorksheetsPdfAndViewsIt() {
        val sheet = openWorksheet()
        shadowOf(sheet).clickMenuItem(R.id.action_show_pdf)
        // The PDF is only fetched after the page's validate() answers true; any other answer would
        // leave no viewer to wait for.
        assertEquals("validate();", shadowOf(sheet.webView).lastEvaluatedJavascript)
        shadowOf(sheet.webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")

        var view: Intent? = null
        // nextStartedActivity hands each started intent out once, so it is kept in view inside the
        // wait for the checks below.
        waitUntil("the viewer to be started") { view = shadowOf(app).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("application/pdf", view!!.type)
        assertEquals("com.brideza.fileprovider", view!!.data!!.authority)
        // StubServer names the PDF after the report title with each run of non-word characters
        // made "_", and writes it in Latin-1, hence the charset used to read it.
        val pdf = String(File(File(app.cacheDir, "shared"), "Maintenance_report.pdf").readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4"))
        // StubServer.worksheetPdf writes each field as "label: value", and the PDF shows each line
        // in parentheses, so this finds the stored work-done value.
        assertTrue(pdf.contains("(Work done: Cleaned burners, replaced door seal)"))
    }

    @Test
    fun signingPutsTheSignatureIntoTheForm() {
        val sheet = openWorksheet()
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // The form calls the app when its signature is tapped
        val path = "/api/v1/worksheet/signature?propertyName=customer_signature&wsid=ws_1001a"
        (shadowOf(sheet.webView).getJavascriptInterface("mobileInterface") as WorksheetActivity).editSignatureClicked(path)
        waitUntil("the signature page") { shadowOf(sheet.signatureWebView).lastLoadedUrl == server.baseURL() + path }
        // The signature page is loaded into a second web view, shown over the form.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.nonScrollView).visibility)

        // While signing, the edit and save menu reads the pad instead of saving the worksheet.
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        waitUntil("the pad to be read") { shadowOf(sheet.signatureWebView).lastEvaluatedJavascript == "signaturePad.toDataURL(\"image/jpeg\", 0.5);" }
        // The answer is a JSON-encoded string, so it keeps its quotes as evaluateJavascript
        // returns it.
        shadowOf(sheet.signatureWebView).lastEvaluatedJavascriptCallback.onReceiveValue("\"data:image/jpeg;base64,AAAA\"")
        waitUntil("the signature in the form") {
            // The app writes the data URL into the form element whose id is the propertyName of
            // the signature path.
            shadowOf(sheet.webView).lastEvaluatedJavascript == "window.parent.document.getElementById(\"customer_signature\").setAttribute('src', \"data:image/jpeg;base64,AAAA\");"
        }
        shadowOf(sheet.webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // Once the form has answered, the signature view is hidden again.
        waitUntil("the form again") { sheet.findViewById<View>(R.id.nonScrollView).visibility == View.INVISIBLE }
    }

    @Test
    fun sharingSendsTheEmailThenShowsTheFormAgain() {
        val sheet = openWorksheet()
        // Waits until the app has evaluated exactly this script, then answers it; each answer lets
        // the app go on to the next script.
        fun pageAnswers(script: String, value: String) {
            waitUntil(script) { shadowOf(sheet.webView).lastEvaluatedJavascript == script }
            shadowOf(sheet.webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        }
        shadowOf(sheet).clickMenuItem(R.id.action_share_pdf)
        pageAnswers("validate();", "true")
        // The share view is opened with an empty address.
        pageAnswers("showShareWSView('');", "null")
        assertEquals(eWSMode.share, sheet.worksheetMode)

        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        pageAnswers("validateShareForm();", "true")
        pageAnswers("sendEmail();", "null")
        // emailSent answering true is what ends the share: only then does the app close it and go
        // back to view mode.
        pageAnswers("emailSent();", "true")
        pageAnswers("closeAndDismiss();", "null")
        assertEquals(eWSMode.view, sheet.worksheetMode)
        // Leaving share mode reloads the read-only form.
        assertEquals(formURL(readOnly = true), shadowOf(sheet.webView).lastLoadedUrl)
    }

    private fun openWorksheet(): WorksheetActivity {
        val detail = openService(startSignedIn(), "Yearly oven maintenance")
        val worksheets = detail.findViewById<RecyclerView>(R.id.worksheetListView)
        // Waits for the single row before clicking it, since the list fills after the screen
        // opens.
        waitUntil("the worksheet list") { worksheets.childCount == 1 }
        worksheets.getChildAt(0).performClick()
        return follow(WorksheetActivity::class.java)
    }

    private fun save(sheet: WorksheetActivity, values: Map<String, Any> = edited) {
        shadowOf(sheet).clickMenuItem(R.id.action_edit_and_save_worksheet)
        // The edit and save menu in edit mode asks the page for its fields first.
        assertEquals("getDocumentProperties();", shadowOf(sheet.webView).lastEvaluatedJavascript)
        // The page answers with JSON.stringify of its fields, which evaluateJavascript hands back as a JSON string
        shadowOf(sheet.webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONObject(values).toString()))
    }

    /**
     * Parses the string the server stored, so the tests compare JSON trees and not text.
     */
    private fun storedValues() = JsonParser.parseString(server.worksheet("ws_1001a")["requiredFieldsValue"].asString)

    /**
     * The URL the app is expected to load; ro chooses view or edit, and lang=en and hsb=true are
     * expected as they stand.
     */
    private fun formURL(readOnly: Boolean) =
        "${server.baseURL()}/api/v1/worksheet/form/ws_1001a?clientid=c_acme&wsid=ws_1001a&lang=en&ro=$readOnly&hsb=true"
}
