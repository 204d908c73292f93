package com.brideza.consermobile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Equipment detail and edit equipment, from the equipment list of the service detail. */
class EquipmentTest : StandInServerTest() {

    /**
     * Only rows currently laid out are children of a RecyclerView, so a call further down the list
     * is not found until the list has been scrolled to it.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /** The oven of service 1003 (client Acme) opened from the service detail. */
    private fun openOven(): EquipmentDetailActivity {
        val list = startSignedIn().findViewById<RecyclerView>(R.id.serviceListView)
        // A local function rather than a stored view, because rows are rebound as the list scrolls
        // and a held view could end up showing another call.
        fun row() = list.rows().firstOrNull { it.findViewById<TextView>(R.id.action).text == "Mixer noise check" }
        // The user scrolls down to the afternoon's call
        waitUntil("the list") { list.scrollToPosition(list.adapter!!.itemCount - 1); row() != null }
        // Cannot be null here: the wait above ends only once the row has been found.
        row()!!.performClick()
        val detail = follow(ServiceDetailActivity::class.java)
        val equipment = detail.findViewById<RecyclerView>(R.id.equipmentListView)
        // The service detail loads its equipment asynchronously; this call is expected to have
        // exactly one item, the oven.
        waitUntil("the equipment") { equipment.childCount == 1 }
        equipment.getChildAt(0).performClick()
        return follow(EquipmentDetailActivity::class.java)
    }

    /**
     * Waits for the oven's single file on the detail before choosing Edit, so the editor opens
     * over a fully loaded detail.
     */
    private fun openEditor(): Pair<EquipmentDetailActivity, EditEquipmentActivity> {
        val detail = openOven()
        val files = detail.findViewById<RecyclerView>(R.id.equipmentRecyclerView)
        waitUntil("the equipment's files") { files.childCount == 1 }
        shadowOf(detail).clickMenuItem(R.id.action_edit_equipment_clicked)
        return detail to follow(EditEquipmentActivity::class.java)
    }

    /**
     * Fields are looked up by their tag, the field's position in the type. The cast only holds for
     * text fields, which is why the tests reach the checkbox (tag 3) and the date (tag 4)
     * directly.
     */
    private fun EditEquipmentActivity.field(index: Int) =
        findViewById<GridLayout>(R.id.editEquipmentTable).children().first { it.tag == index } as EditText

    private fun EditEquipmentActivity.save() {
        shadowOf(this).clickMenuItem(R.id.action_save_equipment_clicked)
    }

    /**
     * Reads the server's current copy of eq_oven1 and returns the named field's controlValue as a
     * string; first() throws if the field is missing.
     */
    private fun value(name: String) = server.equipment("eq_oven1")["customFieldsListValue"].asJsonArray
        .map { it.asJsonObject }.first { it["controlName"].asString == name }["controlValue"].asString

    @Test
    fun detailShowsEachFieldByItsTypeAndTheFiles() {
        // The month-first format, as chosen in the list's drawer
        App.preferences.dateFormat = eDateFormat.MMJJAAAA.value
        val detail = openOven()
        assertEquals("Commercial oven", detail.title)
        val table = detail.findViewById<GridLayout>(R.id.equipmentTable)
        // The seeded last inspection lies 30 days before today, and it is expected month-first
        // because of the preference set above.
        val lastInspection = LocalDate.now().minusDays(30).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        // Checkboxes are filtered out, so "Under warranty:" is followed directly by the next
        // label. The rest are the "General" header, then each label and its value in the type's
        // order.
        assertEquals(listOf("General", "Serial number:", "OV-900-1234", "Max temperature (C):", "280.5", "Under warranty:",
            "Last inspection:", lastInspection, "Notes:", "Left rack wobbles"),
            table.children().filter { it !is CheckBox }.map { (it as TextView).text.toString() })
        val warranty = table.children().filterIsInstance<CheckBox>().single()
        assertTrue(warranty.isChecked)
        // On the detail the checkbox only shows the value; it cannot be toggled there.
        assertFalse(warranty.isClickable)

        val files = detail.findViewById<RecyclerView>(R.id.equipmentRecyclerView)
        waitUntil("the equipment's files") { files.childCount == 1 }
        assertEquals("oven-manual.pdf", files.getChildAt(0).findViewById<TextView>(R.id.fileNameValue).text)

        // A photo added on the detail is uploaded at once and listed
        pickGalleryPhoto(detail, R.id.addFileButton)
        // Counts the adapter's items rather than the laid-out children, so the check does not
        // depend on how many rows fit on screen.
        waitUntil("the photo to be listed") { files.adapter!!.itemCount == 2 }
        assertEquals(2, server.files("eq_oven1").size())
    }

    @Test
    fun aFieldThatCameAsJsonNullOrIsClearedReadsAsNoValue() {
        // The server sends a field without a value as a JSON null
        val equipment = Gson().fromJson("""{"customFieldsListValue": [{"controlName": "notes", "controlValue": null, "type": "string"},
            {"controlName": "under_warranty", "controlValue": null, "type": "boolean"}, {"controlName": "serial_number", "controlValue": "A1", "type": "string"}]}""",
            Equipment::class.java)
        // A JSON null controlValue reads as an empty string for both a string field and a boolean
        // field.
        assertEquals("", equipment.getFieldValue("notes"))
        assertEquals("", equipment.getFieldValue("under_warranty"))
        // A value cleared after parsing, by nulling the backing property, also reads as an empty
        // string.
        equipment.customFieldsListValue!![2]._controlValue = null
        assertEquals("", equipment.getFieldValue("serial_number"))
    }

    @Test
    fun aRowWhoseShownDateIsEmptyLeavesItBlank() {
        // The row shows the type's first two fields: here the date comes first, and this oven has none
        reseed { seed ->
            val fields = seed.getAsJsonArray("equipmentTypes")[0].asJsonObject.getAsJsonArray("customFieldsList")
            // set returns the element it replaces, so this swaps the type's first and fifth fields
            // and puts the date field first.
            fields.set(0, fields.set(4, fields[0]))
            // Removes the oven's value at index 3, the date value this test relies on being
            // absent.
            seed.getAsJsonArray("equipments")[0].asJsonObject.getAsJsonArray("customFieldsListValue").remove(3)
        }
        val equipment = openService(startSignedIn(), "Mixer noise check").findViewById<RecyclerView>(R.id.equipmentListView)
        waitUntil("the equipment") { equipment.childCount == 1 }
        // Nothing follows "Last inspection:" before the next label, so the missing date adds no
        // text to the row.
        assertEquals(listOf("Commercial oven", "Last inspection:", "Serial number:", "OV-900-1234"), equipment.rowTexts().single())
    }

    @Test
    fun editedNumberTextCheckboxAndDateAreStoredWithTheNewVersion() {
        val (detail, edit) = openEditor()
        // Tag 2 is the maximum temperature and tag 5 the notes.
        edit.field(2).setText("300.5")
        edit.field(5).setText("Rack fixed")
        val table = edit.findViewById<GridLayout>(R.id.editEquipmentTable).children()
        (table.first { it.tag == 3 } as CheckBox).performClick()
        // Tapping the date field opens a DatePickerDialog instead of taking typed text.
        table.first { it.tag == 4 }.performClick()
        val inspected = LocalDate.now().minusDays(5)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, while LocalDate.monthValue runs from 1 to 12.
            updateDate(inspected.year, inspected.monthValue - 1, inspected.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the main looper's pending work so the picked date reaches the field before saving.
        shadowOf(Looper.getMainLooper()).idle()
        edit.save()
        // Saving goes through the server asynchronously, and the editor finishes only after that.
        waitUntil("the editor to close") { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("300.5", value("max_temperature"))
        assertEquals("Rack fixed", value("notes"))
        // The warranty was checked, so the single click unchecks it, and it is stored as "0".
        assertEquals("0", value("under_warranty"))
        // The stored date may carry more after the yyyy-MM-dd of LocalDate.toString, so only its
        // start is compared.
        assertTrue(value("last_inspection").startsWith(inspected.toString()))
        assertEquals("OV-900-1234", value("serial_number"))
        // The record starts at version 2, and one saved field edit makes it 3.
        assertEquals(3, server.equipment("eq_oven1")["version"].asLong)

        // Back on the detail, the saved values show
        returnTo(detail)
        // Here the date is expected day-first, because this test does not choose the month-first
        // format.
        assertTrue(shownTexts(detail).containsAll(listOf("300.5", "Rack fixed", inspected.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))))
    }

    @Test
    fun aBadNumberOrAnEmptyRequiredFieldIsRefusedAndNothingIsSent() {
        val (_, edit) = openEditor()
        // Requests are counted before editing, to show that neither refused save reaches the
        // server.
        val sent = server.requestCount("/api/v1/equipments")
        // The letter O instead of zeros makes the text not a number.
        edit.field(2).setText("3OO")
        edit.save()
        // The message quotes the field's label and then appends the string resource.
        assertEquals("\"Max temperature (C)\" " + app.getString(R.string.not_a_valid_number), dialog().message())
        // Dismissing the dialog leaves the editor open with the typed values.
        dialog().click(DialogInterface.BUTTON_NEGATIVE)

        edit.field(2).setText("300")
        // The serial number is a required field, so clearing it blocks the save even though the
        // number is now valid.
        edit.field(1).setText("")
        edit.save()
        assertEquals(app.getString(R.string.field_string_required, "Serial number"), dialog().message())
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(edit.isFinishing)
        assertEquals(sent, server.requestCount("/api/v1/equipments"))
        // The version is still 2 because nothing was stored.
        assertEquals(2, server.equipment("eq_oven1")["version"].asLong)
    }

    @Test
    fun aRemovedFileIsDeletedAndAnAddedPhotoUploaded() {
        val (detail, edit) = openEditor()
        val files = edit.findViewById<RecyclerView>(R.id.editEquipmentRecyclerView)
        // Removes the oven's only file, the manual.
        files.getChildAt(0).findViewById<View>(R.id.removeFileButton).performClick()

        pickGalleryPhoto(edit, R.id.editEquipmentAddFileButton)
        edit.save()
        // The changes to files are confirmed in a dialog before anything is sent.
        assertEquals(app.getString(R.string.question_confirm_equipment_changes), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the editor to close") { edit.isFinishing }
        val stored = server.files("eq_oven1").map { it.asJsonObject }
        // One file remains: the manual is gone and the uploaded photo has a .jpg name.
        assertEquals(1, stored.size)
        assertTrue(stored[0]["name"].asString.endsWith(".jpg"))
        // The version stays 2 because only files changed, not fields.
        assertEquals(2, server.equipment("eq_oven1")["version"].asLong)

        // Back on the detail, the list shows the photo alone
        returnTo(detail)
        val shown = detail.findViewById<RecyclerView>(R.id.equipmentRecyclerView).adapter as FileRecyclerAdapter
        // The detail reloads its files after the editor closes, so the test polls until the list
        // holds only the stored photo's name.
        waitUntil("the detail's files") { shown.getItems().map { it.name } == listOf(stored[0]["name"].asString) }
    }
}

/** The user taps an add-photo button, chooses the gallery and picks a photo. */
fun StandInServerTest.pickGalleryPhoto(activity: Activity, addButton: Int) {
    // Camera and storage are granted first, so tapping the button leads straight to the choice of
    // source.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    activity.findViewById<View>(addButton).performClick()
    // The neutral button is the gallery choice.
    dialog().click(DialogInterface.BUTTON_NEUTRAL)
    // The app is expected to have started a pick intent, whose result is faked below.
    val pick = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_PICK, pick.action)
    val photo = File(app.cacheDir, "picked.jpg")
    // Writes a real 1600×1200 JPEG at quality 90, so the app receives a decodable image file.
    FileOutputStream(photo).use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Hands the pick intent back with the file's Uri as the gallery's result.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
}
