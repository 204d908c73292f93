package com.brideza.consermobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.volley.RequestQueue
import androidx.recyclerview.widget.RecyclerView
import com.brideza.consermobile.ui.login.LoginScreenActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.io.File
import java.time.Duration

/**
 * Base of the tests: the stand-in server on 127.0.0.1 with the app pointed at it, the app's
 * process-wide objects set back to their first state after each test (Robolectric keeps them
 * from one test to the next), and the steps a user takes.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInServerTest {

    lateinit var server: StubServer
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startStandInServer() {
        server = StubServer.start(0)
        // The setting that the launcher reads into DataSource.baseURL
        System.setProperty("consermobile.baseURL", server.baseURL())
    }

    @After
    fun stopStandInServer() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        System.clearProperty("consermobile.baseURL")
        resetProcessState()
    }

    private fun resetProcessState(keepStorage: Boolean = false) {
        staticField(VolleySingleton::class.java, "INSTANCE")?.let {
            (VolleySingleton::class.java.getDeclaredField("requestQueue").apply { isAccessible = true }.get(it) as RequestQueue).stop()
        }
        setStaticField(VolleySingleton::class.java, "INSTANCE", null)
        waitForBackgroundWork()
        staticField(ConSerDatabase::class.java, "INSTANCE")?.let { (it as ConSerDatabase).close() }
        setStaticField(ConSerDatabase::class.java, "INSTANCE", null)
        if (!keepStorage) app.deleteDatabase("ConSer_LocalStorage")
        ConSerDatabase.migrationHasRun = false
        // FileProvider keeps the folders of its first app for good; each test's app has its own
        (staticField(androidx.core.content.FileProvider::class.java, "sCache") as HashMap<*, *>).clear()
        App.currentUser = ""
        App.currentDate = ConserDate()
        App.lastInfoFetchTimestamp = ConserDate(1980, 1, 1)
        App.preferences = defaultPreferences.copy()
        // The screens change the shared default rows that LocalStorage hands out when none is stored
        defaultPermissions.apply { showedPhoneRational = 0; showedLocationRational = 0; showedCameraRational = 0; showedStorageRational = 0 }
        App.locationHandler = GeoLocationHandler()
        DataSource.viewWhatService = ViewWhatService.assignedToMe
        DataSource.employeeID = ""
        DataSource.unassignedEmployeeID = ""
        DataSource.otherEmployeeID = ""
        DataSource.otherEmployeeDisplayName = ""
        DataSource.pushCurrentService(null, false)
        DataSource.setOpenNextService(false, false)
        DataSource.pushCurrentEquipment(null, null)
        cachedWorksheetModelList.clear()
    }

    /** Waits until no other thread runs the app's code or Room's, so that no late write of this test reaches the next one's storage. */
    private fun waitForBackgroundWork() {
        fun busy() = Thread.getAllStackTraces().any { (thread, stack) -> thread !== Thread.currentThread() &&
            stack.any { it.className.startsWith("com.brideza.") || it.className.startsWith("androidx.room.") } }
        var quiet = 0
        val end = System.currentTimeMillis() + 5000
        while (quiet < 5 && System.currentTimeMillis() < end) { quiet = if (busy()) 0 else quiet + 1; Thread.sleep(10) }
    }

    /** A restart of the app: its activities closed, its location listener gone with its process, the process-wide objects set back, its stored data kept, ConSerApp.onCreate run again. */
    fun restartApp() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        app.getSystemService(LocationManager::class.java).removeUpdates(App.locationHandler)
        resetProcessState(keepStorage = true)
        app.onCreate()
    }

    /** Starts the stand-in again from a changed copy of its seed (read through stubs.seed); call it before the app starts. */
    fun reseed(change: (JsonObject) -> Unit) {
        val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
        change(seed)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        server.stop()
        System.setProperty("stubs.seed", file.path)
        try { server = StubServer.start(0) } finally { System.clearProperty("stubs.seed") }
        System.setProperty("consermobile.baseURL", server.baseURL())
    }

    private fun staticField(cls: Class<*>, name: String): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setStaticField(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    val app: ConSerApp get() = RuntimeEnvironment.getApplication() as ConSerApp

    /** Runs the main looper, moving its clock on, until the condition holds (30 s at most). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /** Opens the activity that the app started last, as Android would. */
    fun <T : Activity> follow(activityClass: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${activityClass.simpleName} to be started") {
            intent = shadowOf(app).nextStartedActivity
            intent != null && intent!!.component?.className == activityClass.name
        }
        return launch(activityClass, intent)
    }

    /** Signs in on the login screen that the app opened, as the user does. */
    fun signIn(user: String = "tech1", password: String = "secret1"): LoginScreenActivity {
        val login = follow(LoginScreenActivity::class.java)
        login.findViewById<EditText>(R.id.loginUserName).setText(user)
        login.findViewById<EditText>(R.id.loginPassword).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
        return login
    }

    /** Signs out from the list's drawer, as the user does. */
    fun signOut(list: ServiceListActivity) {
        shadowOf(list).clickMenuItem(android.R.id.home)
        waitUntil("the drawer to open") { list.hamburgerMenuOpen }
        list.findViewById<View>(R.id.logOutButton).performClick()
    }

    /**
     * A signed-in user's service list, reached from the app's start. Unless told otherwise, it
     * waits as a user must until the list is no longer busy: the day's refresh has filled the
     * employee cache and the calls have loaded.
     */
    fun startSignedIn(user: String = "tech1", password: String = "secret1", settled: Boolean = true): ServiceListActivity {
        grantLocationPermission()
        runBlockingStorage { done -> LocalStorage.savePermissions(kotlinx.coroutines.GlobalScope, defaultPermissions.copy(showedLocationRational = 1)) { done() } }
        launch(LaunchScreenActivity::class.java)
        val list = follow(ServiceListActivity::class.java)
        val login = signIn(user, password)
        waitUntil("the login screen to close") { login.isFinishing }
        returnTo(list)
        if (settled) waitUntil("the list to settle") {
            daysDifference(App.lastInfoFetchTimestamp, ConserDate()) == 0 && list.serviceList.isNotEmpty() &&
                list.findViewById<View>(R.id.contentProgressBarHolder).visibility != View.VISIBLE
        }
        return list
    }

    /** Destroys an activity that has finished, as Android does. */
    fun destroy(activity: Activity) {
        controllers.first { it.get() === activity }.pause().stop().destroy()
    }

    /** A later start (the explanation already shown) without the location permission: the user refuses the launcher's request. */
    fun refuseLocationAtALaterStart(): Pair<LaunchScreenActivity, ShadowActivity.PermissionsRequest> {
        runBlockingStorage { done -> LocalStorage.savePermissions(kotlinx.coroutines.GlobalScope, defaultPermissions.copy(showedLocationRational = 1)) { done() } }
        val launcher = launch(LaunchScreenActivity::class.java)
        waitUntil("the permission request") { shadowOf(launcher).lastRequestedPermission != null }
        val request = shadowOf(launcher).lastRequestedPermission
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        return launcher to request
    }

    /** Brings an activity back to the front once the one opened over it has closed, as Android does. */
    fun returnTo(activity: Activity) {
        controllers.first { it.get() === activity }.pause().resume()
    }

    fun grantLocationPermission() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /** Waits for a LocalStorage call that answers through a completion handler. */
    fun runBlockingStorage(call: (() -> Unit) -> Unit) {
        var done = false
        call { done = true }
        waitUntil("local storage") { done }
    }

    /** The dialog on screen, once one is. */
    fun dialog(): AlertDialog {
        waitUntil("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

    fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts that show on an activity's screen, in layout order. */
    fun shownTexts(activity: Activity): List<String> = shownTexts(activity.window.decorView)

    /** The texts that show in a view (a list row, say), in layout order. */
    fun shownTexts(view: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /** The texts of each row that a list shows. */
    fun RecyclerView.rowTexts(): List<List<String>> = (0 until childCount).map { shownTexts(getChildAt(it)) }

    /** Taps the row of the call with this action in the service list (scrolled to it) and opens its detail. */
    fun openService(list: ServiceListActivity, action: String): ServiceDetailActivity {
        val rows = list.findViewById<RecyclerView>(R.id.serviceListView)
        waitUntil("the list to hold $action") { list.serviceList.any { it.action == action } }
        rows.scrollToPosition(list.serviceList.indexOfFirst { it.action == action })
        fun row() = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.action).text == action }
        waitUntil("the list to show $action") { row() != null }
        row()!!.performClick()
        return follow(ServiceDetailActivity::class.java)
    }
}
