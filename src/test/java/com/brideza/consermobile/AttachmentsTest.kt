/*
 * Checks the service detail's file lists. A tapped file is downloaded and offered to a viewer
 * through a content URI. Gallery pictures are uploaded to the call or to its client. A refused
 * upload leaves the list unchanged. Each test starts from openCall, which grants the photo
 * permissions and waits for the two files of s_1002. pickFromGallery then answers the app's source
 * dialog and its ACTION_PICK with pictures built by galleryImages. Results are read both from the
 * server's stored files and from the rows the RecyclerViews show.
 */
package com.brideza.consermobile

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Files of a call opened in a viewer, photos from the gallery added to the call or its client. */
class AttachmentsTest : StandInServerTest() {

    /** Call 1002 (two files, client Bolt Garage without files) opened from the list, photo permissions granted. */
    private fun openCall(): ServiceDetailActivity {
        // Granted before the call opens, so the flows below run with both permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val detail = openService(startSignedIn(), "Replace burner valve")
        waitUntil("the call's files") { rows(detail, R.id.serviceFilesListView).size == 2 }
        return detail
    }

    private fun rows(activity: Activity, id: Int): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(id)
        // childCount counts only the child views laid out, so a row scrolled out of view would not
        // be read.
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }
    }

    /** Picture files in the app's cache, as a gallery hands them over. */
    private fun galleryImages(count: Int): List<Uri> = (1..count).map { i ->
        val file = File(app.cacheDir, "gallery$i.jpg")
        // Picture i is 1200·i by 900 pixels in its own colour. Picture 1 is 1200×900 and picture 2
        // is 2400×900, so the files differ in content and size.
        val bitmap = Bitmap.createBitmap(1200 * i, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * i, 90, 160)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Uri.fromFile(file)
    }

    /** Chooses the gallery in the app's dialog and hands back the pictures picked there. */
    private fun pickFromGallery(detail: ServiceDetailActivity, images: List<Uri>) {
        assertEquals(app.getString(R.string.message_select_image_source), dialog().message())
        dialog().click(DialogInterface.BUTTON_NEUTRAL)
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The first Uri creates the ClipData and the rest are added as items, so several pictures
        // come back in one result. images must hold at least one Uri.
        val clip = ClipData.newRawUri("", images[0]).apply { images.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers RESULT_OK for the pick intent to the detail, as a gallery returning would.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun openingAnImageDownloadsItAndShowsItInAViewer() {
        val detail = openCall()
        val row = detail.findViewById<RecyclerView>(R.id.serviceFilesListView).getChildAt(0)
        assertEquals("burner-before.jpg", shownTexts(row)[0])
        row.performClick()
        var view: Intent? = null
        // Each poll takes the next started activity off the queue, until one is an ACTION_VIEW
        // intent.
        waitUntil("the viewer") { view = shadowOf(app).nextStartedActivity; view?.action == Intent.ACTION_VIEW }
        assertEquals("content", view!!.data!!.scheme)
        assertEquals("com.brideza.fileprovider", view!!.data!!.authority)
        assertEquals("image/jpeg", view!!.type)
        assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes read through the content URI must equal those the server holds, so the
        // downloaded copy is complete.
        assertArrayEquals(server.fileBytes("s_1002", "f_burner_before"), app.contentResolver.openInputStream(view!!.data!!)!!.readBytes())
    }

    @Test
    fun twoGalleryImagesAreUploadedToTheCallAndListedWithTheirSizeAndUploader() {
        val detail = openCall()
        detail.findViewById<View>(R.id.serviceFileAddButton).performClick()
        pickFromGallery(detail, galleryImages(2))
        waitUntil("the list with both pictures") { rows(detail, R.id.serviceFilesListView).size == 4 }

        // Uploads are named after today's date. A second one that day gets " (1)", so day string D
        // gives D.jpg and D (1).jpg.
        val day = ConserDate().getYYYYMMDDasString()
        // The first two stored files are the call's existing ones, so drop(2) leaves only the
        // uploads.
        val added = server.files("s_1002").map { it.asJsonObject }.drop(2)
        assertEquals(listOf("$day.jpg", "$day (1).jpg"), added.map { it["name"].asString })
        for (f in added) {
            val bytes = server.fileBytes("s_1002", f["serverName"].asString)
            // The recorded size must match the bytes actually stored for that upload.
            assertEquals(bytes.size.toLong(), f["size"].asLong)
            assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
            assertEquals("tech1", f["uploadBy"].asString)
        }
        // Only each row's first two texts are compared: the file name and the uploader line.
        val shown = rows(detail, R.id.serviceFilesListView).map { it.take(2) }
        for (name in listOf("$day.jpg", "$day (1).jpg")) assertTrue(shown.toString(), shown.contains(listOf(name, "upload by tech1")))
        // Adding to the call puts nothing in the client's list.
        assertEquals(0, rows(detail, R.id.clientFilesListView).size)
    }

    @Test
    fun aPhotoForTheClientIsWarnedAboutOnceAndGoesToTheClient() {
        val detail = openCall()
        val add = detail.findViewById<View>(R.id.clientFileAddButton)
        add.performClick()
        // Adding to the client first shows a warning; accepting it leads to the source choice.
        assertEquals(app.getString(R.string.warning_message_add_picture_to_client), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        pickFromGallery(detail, galleryImages(1))
        waitUntil("the client's list with the picture") { rows(detail, R.id.clientFilesListView).size == 1 }
        // The picture is stored on client c_bolt, and call s_1002 keeps its two files.
        assertEquals(1, server.files("c_bolt").size())
        assertEquals(2, server.files("s_1002").size())

        // The next photo for the client goes straight to the choice of source
        ShadowDialog.reset()
        // With dialogs cleared, the latest dialog is the source choice, which shows that the
        // warning appears only once.
        add.performClick()
        assertEquals(app.getString(R.string.message_select_image_source), dialog().message())
    }

    @Test
    fun aRefusedUploadLeavesTheListAsItWasAndTellsTheUser() {
        val detail = openCall()
        // From here the server refuses the upload confirmation.
        server.setRefuseUploadConfirm(true)
        detail.findViewById<View>(R.id.serviceFileAddButton).performClick()
        pickFromGallery(detail, galleryImages(1))
        waitUntil("the error") { dialog().message() == app.getString(R.string.message_file_upload_error) }
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        // At least four requests to /api/v1/files is taken as proof that the list was read again
        // after the error.
        waitUntil("the list reloaded") { server.requestCount("/api/v1/files") >= 4 }
        assertEquals(2, server.files("s_1002").size())
        // The original two names remain, in their order.
        assertEquals(listOf("burner-before.jpg", "quote-Q-2031.pdf"), rows(detail, R.id.serviceFilesListView).map { it[0] })
    }
}
