/*
 * Shows a fullscreen launch screen, works out which location permissions to ask for, and then
 * opens ServiceListActivity. On each resume, until a request has gone out,
 * needToShowPermissionWindow reads the stored permissions record and sets the request and
 * rationale flags. Its answer either shows the explanation layout after a delay or calls
 * requestPermissions at once. The Continue button records in LocalStorage that the explanation was
 * shown, then calls requestPermissions. The system's answer, or an empty request list, opens the
 * service list. The flag fields are shared between these methods and are only ever set to true.
 */
package com.brideza.consermobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.GlobalScope

/**
 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results carrying
 * any other code.
 */
const val PERMISSION_REQUEST_LOCATION = 0

class LaunchScreenActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback
{
    // Tell requestPermissions which permissions to include; needToShowPermissionWindow sets them.
    var requestPermissionsForBackground = false
    var requestPermissionsForCoarse = false
    var requestPermissionsForFine = false
    // Set when the system reports a rationale should be shown; needToShowPermissionWindow returns
    // true only if all three are set.
    var showPermissionUIForBackground = false
    var showPermissionUIForCoarse = false
    var showPermissionUIForFine = false
    // Set once the location permissions are asked for; their answer opens the service list
    var permissionsRequested = false

    private lateinit var fullscreenContent: RelativeLayout

    private lateinit var loadingLayout: RelativeLayout

    private lateinit var permissionLayout: RelativeLayout

    // The no-argument Handler uses the looper of the thread constructing the activity, so all
    // posted runnables run on the main thread.
    private val hideHandler = Handler()

    @SuppressLint("InlinedApi") private val hidePart2Runnable = Runnable {
        // Delayed removal of status and navigation bar
        fullscreenContent.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        // Layout flags let content sit under the bars so it does not shift when
                        // they hide; sticky immersive mode keeps them hidden after a swipe reveals
                        // them.
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    // Kept as fields so the same instances are posted to hideHandler.
    private val showAccessMessage = Runnable {
        showMessageHideLoading()
    }
    private  val showServiceListActivity = Runnable {
        showServiceList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        // The server address can be given at start (the start command and the tests set it)
        System.getProperty("consermobile.baseURL")?.let { DataSource.baseURL = it }

        fullscreenContent = findViewById(R.id.mainView)
        loadingLayout = findViewById(R.id.loadingLayout)
        permissionLayout = findViewById(R.id.permissionLayout)

        val buttonContinue = findViewById<Button>(R.id.continueButton)
        // Setting showedLocationRational to 1 makes later needToShowPermissionWindow calls skip
        // the first-run branch and check each permission instead.
        buttonContinue.setOnClickListener {
            LocalStorage.getPermissions(GlobalScope, defaultPermissions) { permissions ->
                permissions.showedLocationRational = 1
                LocalStorage.savePermissions(GlobalScope, permissions) {
                    requestPermissions()
                }
            }
        }

        hideActionBar()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume, including when returning from the system permission dialog,
        // whose answer already moves on: the permissions are then not asked for again.
        if (permissionsRequested) return
        // true shows the explanation after UI_SHOW_MSG_DELAY (2000 ms); false asks the system
        // right away.
        needToShowPermissionWindow {
            if (it) {
                hideHandler.postDelayed(showAccessMessage, UI_SHOW_MSG_DELAY.toLong())
            }
            else {
                requestPermissions()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Runs whether or not anything was granted, because grantResults is not read; a zero
            // delay still defers the call until this callback returns.
            hideHandler.postDelayed(showServiceListActivity, 0)
        }
    }

    private fun hideActionBar() {
        // Hide UI first
        supportActionBar?.hide()

        // Schedule a runnable to remove the status and navigation bar after a delay
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun showMessageHideLoading() {
        // INVISIBLE rather than GONE keeps the loading layout's space, so the permission layout
        // takes its place without relayout.
        loadingLayout.visibility = View.INVISIBLE
        permissionLayout.visibility = View.VISIBLE
    }

    private fun showServiceList() {
        val i = Intent(this@LaunchScreenActivity, ServiceListActivity::class.java)
        startActivity(i)
        // The launcher is done once the list opens, so Back from the list leaves the app
        finish()
    }

    // On first run (showedLocationRational 0) it flags all three requests and answers true.
    // Otherwise, for each permission, granted means nothing is flagged, a rationale flags both
    // request and UI, and anything else flags the request only. Example: coarse and fine are
    // granted and background has a rationale, so showPermissionUIForCoarse stays false and the
    // answer is false, leading to a request for background alone.
    private fun needToShowPermissionWindow(completionHandler: (Boolean) -> Unit) {
        LocalStorage.getPermissions(GlobalScope, defaultPermissions) { localPermissions ->
            if (localPermissions.showedLocationRational == 0) {
                requestPermissionsForBackground = true
                requestPermissionsForCoarse = true
                requestPermissionsForFine = true
                completionHandler(true)
            }
            else {
                // Below Android Q the background permission is always treated as not granted
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED -> {
                        // Already granted
                    }
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> {
                        showPermissionUIForBackground = true
                        requestPermissionsForBackground = true
                    }
                    else -> {
                        requestPermissionsForBackground = true
                    }
                }

                when {
                    ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED -> {
                        // Already granted
                    }
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) -> {
                        showPermissionUIForCoarse = true
                        requestPermissionsForCoarse = true
                    }
                    else -> {
                        requestPermissionsForCoarse = true
                    }
                }

                when {
                    ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED -> {
                        // Already granted
                    }
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        showPermissionUIForFine = true
                        requestPermissionsForFine = true
                    }
                    else -> {
                        requestPermissionsForFine = true
                    }
                }

                // Any permission without its rationale flag, including a granted one, makes the
                // answer false.
                if (!showPermissionUIForBackground || !showPermissionUIForCoarse || !showPermissionUIForFine) {
                    completionHandler(false)
                }
                else {
                    completionHandler(true)
                }
            }
        }
    }

    fun requestPermissions() {
        // Requesting Permissions
        val permissionsToRequest = ArrayList<String>()
        // Builds the list in the order background, coarse, fine.
        if (requestPermissionsForBackground) {
            permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        if (requestPermissionsForCoarse) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (requestPermissionsForFine) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // The list is empty when all three were already granted and this is not the first run, so
        // the service list opens with no dialog.
        if (permissionsToRequest.size > 0) {
            // Set before the dialog appears, so the onPostResume that follows it returns early
            // instead of starting over.
            permissionsRequested = true
            ActivityCompat.requestPermissions(this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_LOCATION)
        }
        else {
            hideHandler.postDelayed(showServiceListActivity, 0)
        }
    }

    companion object {
        /**
         * Some older devices needs a small delay between UI widget updates
         * and a change of the status and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300
        /**
         * Milliseconds the loading layout stays up before the explanation replaces it.
         */
        private const val UI_SHOW_MSG_DELAY = 2000
    }
}
