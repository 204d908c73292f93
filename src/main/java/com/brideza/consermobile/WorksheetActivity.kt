package com.brideza.consermobile

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule

private var WORKSHEET_SAVED_CONTENT : String = "worksheet_saved_content"

// Web views and version kept across activity re-creation so the content doesn't have to be reloaded
var worksheetBackupWebView: WebView? = null
/**
 * Filled in onSaveInstanceState and read back in onCreate, onRestart and onRestoreInstanceState.
 * Both views are detached from their old parents before the new activity adds them again.
 */
var signatureBackupWebView: WebView? = null
var savedVersion: Long? = null

/**
 * Shows one worksheet in a WebView with view, edit and share modes. A second WebView holds a
 * signature pad, and only one of the two scroll views is visible at a time.
 */
class WorksheetActivity : AppCompatActivity(), HTMLLoadFinished  {
    // --------------------
    // Properties
    // --------------------
    var worksheetMode = eWSMode.view            // view, edit or share
    var savedContent = ""
    var signatureURL = ""
    lateinit var webView : WebView
    lateinit var signatureWebView: WebView
    var webviewState: Bundle? = null
    private var optionMenu: Menu? = null

    var worksheetID  = ""
    var version = 0L
    var clientID = ""
    var reportID = ""
    var documentTemplateName = "document"
    /**
     * Used as a flag: any value above 0 means the signature pad is shown instead of the worksheet.
     */
    var inSignatureView = 0L
    var lang = "en"
    private var shortAnimationDuration = 0
    var readOnly = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Get information about the worksheet
        worksheetMode = eWSMode.fromInt(this.intent.getIntExtra("worksheetMode", eWSMode.view.value))
        // Each !! throws if the launching intent lacks that string extra, so callers must supply
        // all four.
        this.worksheetID = this.intent.getStringExtra("worksheetID")!!
        this.version = this.intent.getLongExtra("version", 0)
        this.clientID = this.intent.getStringExtra("clientID")!!
        this.reportID = this.intent.getStringExtra("reportID")!!
        this.documentTemplateName = this.intent.getStringExtra("documentTemplateName")!!
        this.inSignatureView = this.intent.getLongExtra("inSignatureView", 0)

        // Determine if the activity is readOnly
        this.readOnly = this.intent.getBooleanExtra("readOnlyActivity", false)

        // Restore state from saved instance
        savedInstanceState?.apply {
            // The saved mode wins over the intent's mode, so a re-created activity stays in edit
            // or share mode. This has to happen before setTheme below.
            val mode = getInt("worksheetMode")
            worksheetMode = eWSMode.fromInt(mode)
        }

        // We get the language that the phone in use
        val currentLocale = Locale.getDefault ()
        if (currentLocale.language == "fr") {
            lang = "fr"
        }

        // First we set the general theme for the activity
        if (worksheetMode == eWSMode.edit) {
            // For edit mode we use a dedicated theme
            this.setTheme(R.style.ActivityEditTheme)
        }

        // The edit theme is applied before super.onCreate and setContentView. A theme set after
        // the layout is inflated would not affect it.
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.worksheet_full_screen)

        // Set up the supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.title = documentTemplateName

        // Set-up an unique ID for each web view
        val webId = View.generateViewId()
        val signatureWebId = View.generateViewId()

        // Only false when a WebView from the previous instance exists. That view keeps its page,
        // so loading it again would throw away unsaved edits.
        var needsToBeLoaded = true
        if (savedInstanceState != null) {
            // If the activity is being re-initialized, we reuse the same web view so we don't have
            // to reload the resources
            worksheetBackupWebView?.apply {
                this@WorksheetActivity.webView = this
                needsToBeLoaded = false
            }
            signatureBackupWebView?.apply {
                this@WorksheetActivity.signatureWebView = this
            }
            savedVersion?.apply {
                this@WorksheetActivity.version = this
            }
        } else {
            // Configure the web view
            if (this.worksheetMode == eWSMode.view) {
                this@WorksheetActivity.webView = WebView(this)  // In view mode, we dont need the touch interceptions
            } else {
                this.webView = TouchyWebView(this)
            }
            // Registered only on a newly built view, because a reused view already carries the
            // interface. The page calls editSignatureClicked through this name.
            webView.addJavascriptInterface(this, "mobileInterface")
            this.signatureWebView = TouchyWebView(this)
        }

        // We set-up the id of the web view so we can restore the view hierarchy
        this.webView.id = webId
        this.signatureWebView.id = signatureWebId

        // Set-up the webViewClient so we can handle events
        this.webView.webViewClient = WebViewClt(this, this, null)
        webView.settings.javaScriptEnabled = true
        webView.isVerticalScrollBarEnabled = true
        this.signatureWebView.webViewClient = WebViewClt(this, this, null)
        this.signatureWebView.settings.javaScriptEnabled = true
        this.signatureWebView.isVerticalScrollBarEnabled = false

        // Set-up zoom controls
        this.webView.settings.setSupportZoom(true)
        this.webView.settings.builtInZoomControls = true
        this.signatureWebView.settings.setSupportZoom(false)
        this.signatureWebView.settings.builtInZoomControls = false

        // Set a custom zoom level
        this.webView.settings.textZoom = 110

        // Enable third party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.signatureWebView, true)

        // addView throws if the WebView still has a parent. onSaveInstanceState removes both views
        // from their scroll views for this reason.
        var scrollView = this.findViewById<ScrollView>(R.id.scrollView)
        scrollView.addView(this.webView)
        scrollView = this.findViewById<ScrollView>(R.id.nonScrollView)
        scrollView.addView(this.signatureWebView)

        // Depending of if we are in view or edit mode, we adapt the UI
        this.setViewVisibility()

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        if (needsToBeLoaded) {
            // Load the content
            this.loadURL()
        }

        this.centerSignaturePad()
    }

    /**
     * onSaveInstanceState detached the web views, so an activity that was stopped and then
     * restarted without being re-created must put them back.
     */
    override fun onRestart() {
        super.onRestart()

        // In the event where the signature view was loaded in the hierarchy, we need to reload it
        worksheetBackupWebView?.apply {
            this@WorksheetActivity.webView = this
        }
        signatureBackupWebView?.apply {
            this@WorksheetActivity.signatureWebView = this
        }
        savedVersion?.apply {
            this@WorksheetActivity.version = this
        }

        var scrollView = this.findViewById<ScrollView>(R.id.scrollView)
        scrollView.addView(this.webView)
        scrollView = this.findViewById<ScrollView>(R.id.nonScrollView)
        scrollView.addView(this.signatureWebView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_worksheet, menu)

        // In read-only mode the edit/save item is both hidden and disabled, so neither the menu
        // nor setMenuEnable can bring it back into use.
        if (this.readOnly) {
            menu.findItem(R.id.action_edit_and_save_worksheet)?.let {
                it.isVisible = false
            }
            menu.findItem(R.id.action_edit_and_save_worksheet)?.let {
                it.isEnabled = false
            }
        }
        return true
    }

    /**
     * A reference to the menu is kept for setMenuEnable and the share flow. setEditionMode calls
     * invalidateOptionsMenu so that this runs again with the new mode's icons.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        this.optionMenu = menu

        if (this.worksheetMode == eWSMode.edit) {
            menu.findItem(R.id.action_edit_and_save_worksheet)?.let {
                it.setIcon(R.drawable.ic_check_white_24dp)
            }
            menu.findItem(R.id.action_show_pdf)?.let {
                it.isVisible = false
            }
            menu.findItem(R.id.action_share_pdf)?.let {
                it.isVisible = false
            }
            // Set a cancel icon on the close button in the same place as the back button
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        } else if (this.worksheetMode == eWSMode.share) {
            menu.findItem(R.id.action_edit_and_save_worksheet)?.let {
                it.setIcon(R.drawable.send_24dp)
            }
            menu.findItem(R.id.action_show_pdf)?.let {
                it.isVisible = false
            }
            menu.findItem(R.id.action_share_pdf)?.let {
                it.isVisible = false
            }
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        } else {
            // In view mode we display the edit button
            menu.findItem(R.id.action_edit_and_save_worksheet)?.let {
                it.setIcon(R.drawable.ic_mode_edit_white_24dp)
            }
            // In view mode we display the PDF buttons
            menu.findItem(R.id.action_show_pdf)?.let {
                it.isVisible = true
            }
            menu.findItem(R.id.action_share_pdf)?.let {
                it.isVisible = true
            }
            // 0 restores the theme's default up indicator after the close icon set for edit or
            // share.
            supportActionBar?.setHomeAsUpIndicator(0)
        }

        return(true)
    }

    // Override the back key for this fragment
    override fun onNavigateUp(): Boolean {
        // In edit or share mode, leaving is delegated to the discard dialog, and false stops the
        // default up navigation.
        if (this.worksheetMode != eWSMode.view) {
            this.cancelClicked()
            return(false)
        } else {
            this.backClicked()
            return true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action buttons
        when (item.itemId) {
            R.id.action_edit_and_save_worksheet -> {
                // The edit/save button was clicked
                if (this.worksheetMode == eWSMode.edit) {
                    // When in signature mode, this button become a update signature button
                    if (inSignatureView > 0L) {
                        // Exports the pad as a JPEG data URL at quality 0.5. evaluateJavascript
                        // hands back the result JSON-encoded, so a string arrives already quoted
                        // and can be spliced directly into the next script as a JS string literal.
                        val command = "signaturePad.toDataURL(\"image/jpeg\", 0.5);"
                        this.signatureWebView.post {
                            this.signatureWebView.evaluateJavascript(command) { value ->
                                if (value != null) {
                                    // We get the property name so we can save it back directly to the
                                    // web view
                                    val uriString = signatureURL
                                    val uri = Uri.parse(uriString)
                                    // The element id of the signature image comes from the
                                    // propertyName query parameter of the URL the page passed to
                                    // editSignatureClicked.
                                    val propertyName = uri.getQueryParameter("propertyName")

                                    // Then we save it to the html page
                                    if (propertyName != null && propertyName.isNotEmpty()) {
                                        this.webView.post {
                                            // JSONObject.quote escapes the id as a JS string
                                            // literal, so quotes in the parameter cannot break the
                                            // script.
                                            val command = "window.parent.document.getElementById(${JSONObject.quote(propertyName)}).setAttribute('src', $value);"
                                            this.webView.evaluateJavascript(command) {
                                                // And we go back to the normal view
                                                this@WorksheetActivity.runOnUiThread {
                                                    inSignatureView = 0L
                                                    setViewVisibility()
                                                }
                                            }
                                        }
                                    } else {
                                        // Nothing wrong with the update of the signature view,
                                        // we need to go back to the main view where the update
                                        // failed silently
                                        this@WorksheetActivity.runOnUiThread {
                                            inSignatureView = 0L
                                            setViewVisibility()
                                        }
                                    }
                                } else {
                                    // Nothing wrong with the update of the signature view,
                                    // we need to go back to the main view where the update
                                    // failed silently
                                    this@WorksheetActivity.runOnUiThread {
                                        inSignatureView = 0L
                                        setViewVisibility()
                                    }
                                }
                            }
                        }
                    } else {
                        // Else we proceed to a full save mode
                        this.saveContent(false)
                    }
                } else if (this.worksheetMode == eWSMode.view) {
                    // Entering edit mode reloads the page, because the form's ro parameter is only
                    // read at load time.
                    this.setEditionMode(eWSMode.edit)
                    this.loadURL()
                } else {
                    this.shareWorksheet()
                }
            }
            R.id.action_show_pdf -> {
                this.pdfPreviewClicked()
            }
            R.id.action_share_pdf -> {
                this.pdfShareClicked()
            }
            android.R.id.home -> {
                if (this.worksheetMode != eWSMode.view) {
                    // If we are in signature view, this also allows us to get out of the signature view
                    if (inSignatureView > 0) {
                        inSignatureView = 0L
                        this.setViewVisibility()
                    } else {
                        this.cancelClicked()
                    }
                } else {
                    this.backClicked()
                }
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

        // true is returned for every item, including ones passed to super.
        return true
    }

    override fun onBackPressed() {
        if (this.worksheetMode != eWSMode.view) {
            this.cancelClicked()
        } else {
            this.backClicked()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState)

        // Restore the html data
        worksheetBackupWebView?.apply {
            this@WorksheetActivity.webView = this
        }
        signatureBackupWebView?.apply {
            this@WorksheetActivity.signatureWebView = this
        }
        savedVersion?.apply {
            this@WorksheetActivity.version = this
        }
    }

    /**
     * Runs only when the activity handles the configuration change itself instead of being
     * re-created.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // This is called when ever the phone is rotated
        super.onConfigurationChanged(newConfig)

        this.centerSignaturePad()

        // Also if in main view, we need to resize the worksheet document
        if (this.inSignatureView <= 0) {
            // The 1.5 s delay gives the layout time to settle before the page resizes the form.
            // Timer fires on a background thread, so the script is posted to the WebView's thread.
            Timer().schedule(1500) {
                this@WorksheetActivity.webView.post {
                    this@WorksheetActivity.webView.evaluateJavascript("resizeWorksheetForm();") { _ ->
                    }
                }
            }
        }
    }

    override fun loadFinishedFor(whichView: WhichHTMLView?) {
        // Nothing to do once a view has finished loading
    }

    /**
     * The views are stored in the globals and then detached. Otherwise the next onCreate or
     * onRestart would fail in addView because each view still has a parent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save the web view references so will not have to reload it in the event
        // of the activity being restarted
        outState.putInt("worksheetMode", this.worksheetMode.value)
        worksheetBackupWebView = this.webView
        signatureBackupWebView = this.signatureWebView
        savedVersion = this.version

        var scrollView = this.findViewById<ScrollView>(R.id.scrollView)
        scrollView.removeView(this.webView)
        scrollView = this.findViewById<ScrollView>(R.id.nonScrollView)
        scrollView.removeView(this.signatureWebView)
    }

    fun backClicked() {
        // Close and return to the list of worksheets
        if (this.worksheetMode == eWSMode.edit) {
            getWebViewContent(this.webView) { result ->
                // We return the current document content to the caller
                val intent = Intent()
                intent.putExtra("result", result)
                this.setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            // In view mode, we go back to the list
            finish()
        }
    }

    /**
     * ro=false only in edit mode. Every load also fetches the server's current version number for
     * the next save.
     */
    fun loadURL() {
        var readOnlyMode = "true"
        if (this.worksheetMode == eWSMode.edit) {
            readOnlyMode = "false"
        }
        // Build the url
        val url = "${DataSource.baseURL}/api/v1/worksheet/form/${worksheetID}?clientid=${clientID}&wsid=${worksheetID}&lang=${lang}&ro=${readOnlyMode}&hsb=true"
        this.webView.loadUrl(url)

        this.updateWSVersionNumber()
    }

    fun setEditionMode(wsMode: eWSMode) {
        this.worksheetMode = wsMode
        this.invalidateOptionsMenu()
    }

    fun saveContent(force: Boolean) {
        // We get the worksheet data required by the  api
        // The full data is in the documentProperties property of data variable
        webView.evaluateJavascript("getDocumentProperties();") { value ->
            // Done running the javascript
            if (value.isNotEmpty()) {
                // We need to remove the first and last character of the string as it
                // is always enclosed into "" and also undo its JSON escapes
                val firstChar = value[0]
                val lastChar = value[value.length - 1]

                val documentProps: String
                if (firstChar == '\"' && lastChar == '\"') {
                    documentProps = value.substring(1, value.length - 1)
                } else {
                    documentProps = value
                }
                val cleaned = StringEscapeUtils.unescapeJava(documentProps)

                // We build the object that will be used to perform the update
                val updateWS = WorksheetAsString()
                updateWS._id = this.worksheetID
                // This is the version last fetched by updateWSVersionNumber. The server answers
                // HTTP_CONFLICT when it is stale.
                updateWS.version = this.version
                updateWS.requiredFieldsValue = cleaned

                this.startProgress {
                    // We call the update api
                    DataSource.updateWorksheet(updateWS, force) { success, errorCode ->
                        this.stopProgress {
                            // The default message shows the numeric error code. 409 asks whether
                            // to resolve the conflict, and 404 reports that the worksheet was
                            // deleted.
                            var message = this.getString(R.string.message_update_ws_error, errorCode)
                            var buttonText: String? = null

                            if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                                buttonText = this.getString(R.string.title_resolve_conflict)
                                message = this.getString(R.string.question_resolve_ws_conflict)
                            } else if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                message = this.getString(R.string.message_error_deleted_worksheet)
                            }

                            if (success) {
                                // Load the html page as an update is known to have been performed
                                // We also go back to normal item list mode
                                this.setEditionMode(eWSMode.view)
                                this.loadURL()
                            } else {
                                // buttonText stays null unless the error is a conflict, so only a
                                // conflict offers a save button.
                                if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                                    buttonText = this.getString(R.string.button_save)
                                }
                                // There was an error, we need to inform the user
                                App.displayDialog(this.getString(R.string.title_error_update_worksheet),
                                                  message,
                                                  buttonText,
                                                  this.getString(R.string.cancel),
                                                  null) { clicked ->
                                    if (clicked == DialogButton.Positive) {
                                        // In this case the save should be done again
                                        // using force
                                        this.saveContent(true)
                                    } else {
                                        // Simply go back to browsing the content
                                        this.setEditionMode(eWSMode.view)
                                        this.loadURL()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun shareWorksheet() {
        this.webView.post {
            this@WorksheetActivity.webView.evaluateJavascript("validateShareForm();") { result ->
                if (result.toLowerCase() == "true") {
                    this.webView.evaluateJavascript("sendEmail();") {
                        // The send button stays disabled until emailSentCompleted sees the email
                        // as sent, which prevents a second send.
                        this.optionMenu?.findItem(R.id.action_edit_and_save_worksheet)?.isEnabled =
                            false
                        this.emailSentCompleted()
                    }
                } else {
                    App.displayDialog(this.getString(R.string.title_missing_required_fields),
                                      this.getString(R.string.message_missing_required_fields_or_email_address),
                                      this.getString(R.string.cancel),
                                      null,
                                      null) { _ -> }

                }
            }
        }
    }

    /**
     * Polls emailSent() once per second with no limit on attempts. Once it returns true, it closes
     * the share view and reloads in view mode.
     */
    fun emailSentCompleted() {
        this.webView.post {
            this@WorksheetActivity.webView.evaluateJavascript("emailSent();") { result ->
                if (result.toLowerCase() == "true") {
                    // Done running the javascript
                    this.optionMenu?.findItem(R.id.action_edit_and_save_worksheet)?.isEnabled =
                        true

                    this.webView.evaluateJavascript("closeAndDismiss();") {
                        this@WorksheetActivity.setEditionMode(eWSMode.view)
                        this@WorksheetActivity.loadURL()
                    }
                } else {
                    // Will check again later for progress
                    Timer().schedule(1000) {
                        this@WorksheetActivity.emailSentCompleted()
                    }
                }
            }
        }
    }

    /**
     * Asynchronous: the version changes only when the callback arrives, so a save made before then
     * uses the older value.
     */
    fun updateWSVersionNumber() {
        // We immediately also get the latest version of the worksheet as it will be needed later for
        // updating
        DataSource.getWorksheet(this.worksheetID) { result, value ->
            if (result) {
                value?.version?.let {
                    this.version = it
                }
            }
        }
    }

    fun cancelClicked() {
        var message = ""
        var title = ""

        if (this.worksheetMode == eWSMode.share) {
            title = getString(R.string.title_cancel_share)
            message = getString(R.string.question_cancel_share)
        } else {
            title = getString(R.string.title_cancel_changes)
            message = getString(R.string.question_cancel_changes)
        }

        // We check with the user if we can discard their changes
        App.displayDialog(title,
                          message,
                          getString(R.string.yes),
                          getString(R.string.no),
                          null) { clicked ->
            if (clicked == DialogButton.Positive) {
                // In this case clear the in signature view mode as we might have
                // clicked the edit signature while updating
                this.inSignatureView = 0L
                // Discard the document changes and go back to view mode. Reloading
                // the content from the web page will ensure all changes are forgotten
                // and simply discarded
                this.setEditionMode(eWSMode.view)
                this.setViewVisibility()
                // Reloading in view mode throws away the page's unsaved edits.
                this.loadURL()
            }
        }
    }

    fun pdfPreviewClicked() {
        this.webView.evaluateJavascript("validate();") { result ->
            // Done running the javascript
            if (result.toLowerCase() == "true") {
                // We get the timezone id of the device
                val tzName = getDeviceTimeZoneID()

                // We need to get the day and offset
                val parts = getJSONDayAndOffset(ConserDate())

                // We build the url that will grab the data
                val url = "${DataSource.baseURL}/api/v1/reports/pdf/${this.reportID}?client=${this.clientID}&save=false&worksheet=${this.worksheetID}&date=${parts.first}&timeshift=${parts.second}&tzname=${tzName}"

                // Build the name for the document
                val documentName = "${this.documentTemplateName.replace(" ", "_")}.pdf"

                // We say that we are doing a long running operation
                this.startProgress {
                    DataSource.getFileObject(url) { result, value ->
                        this.stopProgress {
                            // The call completed, we close the sharing
                            if (result) {
                                // Create the directory
                                val fileDirectory = File(App.context!!.cacheDir, "shared")

                                // Build the path of the file
                                val fileToBeShared = File(fileDirectory, documentName)

                                // Get the uri for the file to be sent
                                val fileUri = FileProvider.getUriForFile(App.context!!, "com.brideza.fileprovider", fileToBeShared)

                                // Write the file to local storage
                                fileDirectory.mkdirs()
                                fileToBeShared.writeBytes(value!!)

                                // Build the intent
                                val intent = Intent(Intent.ACTION_VIEW)
                                // NEW_TASK is needed because the viewer is started from
                                // App.context rather than from an activity. The read grant lets
                                // the viewer open the content URI.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.setDataAndType(fileUri,"application/pdf")

                                // The phone could be missing app to play pdf, so we allow for that case to happen
                                try {
                                    App.context?.startActivity(intent)
                                } catch (e : ActivityNotFoundException) {
                                    // Display a toast to say there is a problem
                                    Toast.makeText(App.context, R.string.cant_view_file_error, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }
            } else {
                // Missing required fields, we warn the user that it is not possible to view the
                // PDF without cleaning the missing required fields.
                App.displayDialog(getString(R.string.title_missing_required_fields),
                                  getString(R.string.message_missing_required_fields),
                                  getString(R.string.cancel),
                                  null,
                                  null) { _ ->
                    // Do nothing but let the user correct himself the errors
                }
            }
        }
    }

    fun pdfShareClicked() {
        this.webView.evaluateJavascript("validate();") { result ->
            // Done running the javascript
            if (result.toLowerCase() == "true") {
                // We want to display the email  view of the worksheet
                this.worksheetMode = eWSMode.share
                this.invalidateOptionsMenu()

                this.webView.evaluateJavascript("showShareWSView('');") {
                }
            } else {
                // Missing required fields, we warn the user that it is not possible to share the
                // PDF without cleaning the missing required fields.
                App.displayDialog(this.getString(R.string.title_missing_required_fields),
                                  this.getString(R.string.message_missing_required_fields),
                                  this.getString(R.string.cancel),
                                  null,
                                  null) { _ ->
                    // Do nothing but let the user correct himself the errors
                }
            }
        }
    }

    /**
     * The page calls this on a WebView background thread, not the UI thread, so view work is
     * posted with runOnUiThread. param is a path appended to baseURL and must carry the
     * propertyName query parameter.
     */
    @JavascriptInterface
    fun editSignatureClicked(param: String) {
        // This is called when the user click on a signature image and indicates that we
        // should switch to the signature view
        this.inSignatureView = 1L
        this@WorksheetActivity.runOnUiThread {
            this.setViewVisibility()
            this.signatureURL = "${DataSource.baseURL}${param}"
            this.signatureWebView.loadUrl(this@WorksheetActivity.signatureURL)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both scroll views in the layout, so their sizes stay fixed
     * while hidden.
     */
    fun setViewVisibility() {
        if (inSignatureView > 0L) {
            var scrollView = this.findViewById<ScrollView>(R.id.scrollView)
            scrollView.visibility = View.INVISIBLE
            scrollView = this.findViewById<ScrollView>(R.id.nonScrollView)
            scrollView.visibility = View.VISIBLE
        } else {
            var scrollView = this.findViewById<ScrollView>(R.id.scrollView)
            scrollView.visibility = View.VISIBLE
            scrollView = this.findViewById<ScrollView>(R.id.nonScrollView)
            scrollView.visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing until onPrepareOptionsMenu has stored the menu. If any of the three items is
     * missing, the call throws.
     */
    fun setMenuEnable(enable: Boolean) {
        this.optionMenu?.apply {
            this.findItem(R.id.action_edit_and_save_worksheet).isEnabled = enable
            this.findItem(R.id.action_show_pdf).isEnabled = enable
            this.findItem(R.id.action_share_pdf).isEnabled = enable
        }
    }

    /**
     * Caps the signature pad at 4.5 inches wide, centres it horizontally and vertically, and keeps
     * it twice as wide as it is tall.
     */
    fun centerSignaturePad() {
        val maxWidth = 4.5  // in inches, width

        // First we need to determine the width available for the layout
        var displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val density = Resources.getSystem().displayMetrics.densityDpi

        // Integer division truncates. 1500 px at 320 dpi gives 4, not 4.69, so a screen narrower
        // than 5 inches is never capped.
        val displayWidthInInches = displayWidth/density

        // Now we check if the left and right edges need to be pushed
        var offset = 0
        if (displayWidthInInches > maxWidth) {
            // Ok so the screen size is larger than max size allowed
            offset = ((displayWidth - maxWidth * density) / 2).toInt()
            displayWidth = (maxWidth * density).toInt()
        }

        // Prepare the view using the width and height
        // Now we adjust the signature view
        val nonScrollViewInnerView = this.findViewById<ScrollView>(R.id.nonScrollView)
        val params = nonScrollViewInnerView.layoutParams
        params.width = displayWidth
        params.height = (displayWidth*0.5).toInt()
        this.findViewById<ScrollView>(R.id.nonScrollView).layoutParams = params

        // We proceed to adjust its spacing
        val nonScrollView = this.findViewById<RelativeLayout>(R.id.nonScrollViewContainer)
        val cparams = nonScrollView.layoutParams as ConstraintLayout.LayoutParams
        cparams.setMarginStart(offset)
        // Uses the full screen height from system metrics, not the window height, so action and
        // status bars are not subtracted.
        cparams.topMargin =
            (Resources.getSystem().displayMetrics.heightPixels - params.height)/2
        this.findViewById<RelativeLayout>(R.id.nonScrollViewContainer)!!.layoutParams = cparams
    }

    /**
     * Disables the menu and fades the overlay to 80% opacity over the system short animation time.
     * The handler runs at animation end, which the framework also signals after a cancel.
     */
    fun startProgress(completionHandler: () -> Unit) {
        this.setMenuEnable(false)
        val frameLayout = this.findViewById<FrameLayout>(R.id.progressBarHolder)

        frameLayout.alpha = 0f
        frameLayout.visibility = View.VISIBLE

        // Fade the progress overlay in to 80% opacity and run the handler once done
        frameLayout.animate()
                   .alpha(0.8f)
                   .setDuration(this.shortAnimationDuration.toLong())
                   .setListener(object : Animator.AnimatorListener {
                       override fun onAnimationEnd(animation: Animator) {
                           completionHandler()
                       }

                       override fun onAnimationStart(animation: Animator) {
                       }

                       override fun onAnimationCancel(animation: Animator) {
                       }

                       override fun onAnimationRepeat(animation: Animator) {
                       }
                   })
    }

    /**
     * Unlike startProgress, this hides the overlay at once and runs the handler synchronously.
     */
    fun stopProgress(completionHandler: () -> Unit) {
        this.setMenuEnable(true)
        val frameLayout = this.findViewById<FrameLayout>(R.id.progressBarHolder)
        frameLayout.visibility = View.GONE
        completionHandler()
    }
}
