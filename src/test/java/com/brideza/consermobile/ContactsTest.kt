/*
 * Checks the service detail's contact and address actions. Tapping a number first explains and
 * requests CALL_PHONE. Once the permission is granted, the app offers a call or an SMS and starts
 * ACTION_CALL. Tapping the address confirms it, then opens a geo: URI in a maps activity that the
 * test registers. A long press offers Copy to the clipboard. The first test also reads
 * LocalStorage to see that the explanation was recorded.
 */
package com.brideza.consermobile

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A contact's number calls once the phone permission is granted; the address opens the map and copies. */
class ContactsTest : StandInServerTest() {

    @Test
    fun aContactsNumberAsksForThePhonePermissionThenCalls() {
        // The package manager is made to report telephony as present.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val detail = openService(startSignedIn(), "Yearly oven maintenance")
        val contacts = detail.findViewById<RecyclerView>(R.id.contactTableView)
        // The row is found by its texts, the single number +1 217 555 0101, so the tap does not
        // depend on row order.
        fun tapAnna() = contacts.getChildAt(contacts.rowTexts().indexOf(listOf("+1 217 555 0101"))).performClick()

        tapAnna()
        dialog().apply { assertEquals("Phone permission is needed to call the client.", message()) }.click(BUTTON_POSITIVE)
        // Reads the activity's last permission request to get its code and permissions.
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The explanation is remembered in the background
        var remembered = 0
        waitUntil("the explanation to be remembered") {
            // runBlockingStorage waits until done() runs, so remembered is set before the check.
            // showedPhoneRational reads 1 once the explanation has been stored.
            runBlockingStorage { done -> LocalStorage.getPermissions(GlobalScope, defaultPermissions) { remembered = it.showedPhoneRational; done() } }
            remembered == 1
        }
        // The grant is delivered to the activity by hand, using the request's own code.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        tapAnna()
        dialog().apply { assertEquals("Call or send an SMS?", message()) }.click(BUTTON_POSITIVE)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The number goes into the tel: URI exactly as shown, spaces included.
        assertEquals("tel:+1 217 555 0101", call.data.toString())
    }

    @Test
    fun theAddressOpensTheMapAtTheCallsPlaceAndItsMenuCopiesIt() {
        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(app.packageManager).apply {
            // Registers an activity that handles ACTION_VIEW with geo data, so a map app exists to
            // receive the intent.
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val detail = openService(startSignedIn(), "Yearly oven maintenance")
        detail.findViewById<View>(R.id.location).performClick()
        dialog().apply { assertEquals("120 Main Street, Suite 4, Springfield", message()) }.click(BUTTON_POSITIVE)
        val map = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The URI carries the coordinates and a URL-encoded query with street and city. The suite
        // line from the dialog is not included.
        assertEquals("geo:39.7817,-89.6501?q=120%20Main%20Street%2C%20Springfield", map.data.toString())
        // The intent is addressed to that package.
        assertEquals(maps.packageName, map.`package`)

        // Its menu copies the address
        detail.findViewById<View>(R.id.location).performLongClick()
        // The long press opens a list dialog whose first item is Copy.
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Copy", menu.listView.adapter.getItem(0).toString())
        shadowOf(menu).clickOnItem(0)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("120 Main Street, Suite 4, Springfield", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
