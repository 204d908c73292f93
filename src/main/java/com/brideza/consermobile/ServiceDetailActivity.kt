/*
 * Shows one service call in detail and lets the employee it is assigned to change its status,
 * assign or unassign it, add worksheets and images, and open its map location or its client's
 * history. onCreate takes the service from DataSource.popCurrentService, builds the adapters and
 * click handlers, and reads the intent extra that picks the assigned or unassigned view. onResume
 * calls displayService, which fills the views from the last overlay service when there is one, or
 * else from serviceOriginalValues. displayService also starts asynchronous reloads of worksheets,
 * files, equipment and employees, and their callbacks refresh the shared list fields and adapters.
 * Long tasks go through startActivityProgress and stopActivityProgress, which show a fading
 * overlay and disable the menu.
 */
package com.brideza.consermobile

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import io.sentry.Sentry

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_service_detail.*
import kotlinx.coroutines.GlobalScope

/**
 * This class is used to handle the display of the service information for:
 *   - Unassigned service
 *   - Assigned service
 * It does more than just displaying. It manages user input.
 */
class ServiceDetailActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, HTMLLoadFinished, EquipmentTypeOwner, ImageURI, ActivityDelegate, ProgressInterface
{
    // onCreate replaces this starting value with the one read from the intent extra. It picks the
    // title of the assign/unassign menu item and which employee ID assignServiceTo sends.
    var viewWhatService     = DataSource.viewWhatService
    // Holds the service popped in onCreate, or an empty Service when the pop yields none. It is
    // replaced on return from the edit screen and by the fallback in changeServiceStatus.
    // Ownership checks compare its employeeObjectID with DataSource.employeeID.
    var serviceOriginalValues          = Service()
    // While this list is non-empty, displayService and loadFinishedFor show the service and
    // readOnly flag of its last entry instead of serviceOriginalValues. Navigating up then removes
    // an entry instead of finishing the activity.
    var overlayServices     = ArrayList<OverlayService>()
    // Holds the second element of the pair returned by DataSource.popCurrentService in onCreate.
    var hasServiceAfterThisOne = false

    // Captured in onPrepareOptionsMenu. Until then it is null, so configureEditMode and
    // setMenuEnable leave the menu untouched.
    private var optionMenu: Menu? = null

    // Stored through setCameraImageCaptureURI before a capture and read when the camera result
    // arrives in onActivityResult.
    private var cameraImageCaptureURI: Uri? = null
    // Set in onCreate from DataSource.getNextServiceToOpen. onResume acts on it once and resets it
    // first, so a later resume does not ask for transit again.
    var setInTransitOnOpen = false
    // Becomes the action bar title. displayService sets it from the first contact name only while
    // it is empty, and a non-empty company name replaces it. It is never cleared, so a value from
    // an earlier display is kept.
    var contactName = ""
    // displayService clears and rebuilds this list. The same instance is handed to the contact
    // adapter in onCreate and again on each display.
    var contactList = ArrayList<ContactItem>()
    // Replaced with the fetched worksheets inside the reloadWorksheetList callback and then pushed
    // to worksheetAdapter.
    var worksheetList = emptyArray<Worksheet>()
    // Filled by addWorksheet with the models fetched from getWorksheetModelList.
    // getReportSelectionFromUser reads it to build the picker entries.
    private var worksheetModelList = ArrayList<Report>()
    // Holds (id, title) pairs that getReportSelectionFromUser rebuilds and reloadReportModelList
    // hands to the selection dialog.
    private var worksheetPickerList = ArrayList<Pair<String, String>>()
    // Both arrays start empty and are given to the two file adapters in onCreate.
    var fileList = emptyArray<FileEntry>()
    var clientFileList = emptyArray<FileEntry>()
    // equipmentList backs equipmentAdapter, and equipmentTypeList is read by index in
    // getEquipmentTypeAt.
    var equipmentList = ArrayList<Equipment>()
    var equipmentTypeList = ArrayList<EquipmentType>()

    // All of these are created in onCreate, so reading them before onCreate throws
    // UninitializedPropertyAccessException. The internal ones can also be reached from helper
    // classes in the same module.
    private lateinit var worksheetAdapter    : WorksheetRecyclerAdapter
    internal lateinit var serviceFileAdapter : FileRecyclerAdapter
    internal lateinit var clientFileAdapter  : FileRecyclerAdapter
    internal lateinit var equipmentAdapter   : EquipmentRecyclerAdapter
    
    private lateinit var worksheetLinearLayoutManager   : LinearLayoutManager
    private lateinit var serviceFileLinearLayoutManager : LinearLayoutManager
    private lateinit var clientFileLinearLayoutManager  : LinearLayoutManager
    private lateinit var equipmentLinearLayoutManager   : LinearLayoutManager
    private lateinit var contactLinearLayoutManager     : LinearLayoutManager
    // onCreate creates this with an empty list, and reloadEmployeeList replaces it with a new
    // adapter each time it runs.
    private lateinit var employeeAdapter                : FlexibleArrayAdaptor<String>
    private lateinit var contactAdapter                 : ContactRecyclerAdapter

    // Both lists are cleared in displayService before the employee lookup for the shown service
    // starts.
    var assignedEmployee = ArrayList<AssignableEmployee>()
    var assignedProxyEmployees = ArrayList<AssignableEmployee>()
    // Holds the names shown in the employee list. When it has more than one entry,
    // reloadEmployeeList changes the icon and, for proxy services, the display mode.
    var allEmployees = emptyList<String>()
    var haveShownAttachImageWarning = false
    var haveShownAttachImageClientWarning = false

    // Holds the platform short animation time, loaded in onCreate. It sets the length of the
    // overlay fade-in in startActivityProgress.
    private var shortAnimationDuration: Int = 0
    // onCreateContextMenu sets this to the text of the long-pressed button, and the copy item puts
    // it on the clipboard. Any view that is not a Button gives an empty string.
    var clipboardCandidate = ""

    // These are written by displayService and read by locationClicked and openGoogleMapForPlace to
    // build the map query.
    var serviceLocation = ""
    var serviceLatitude: Double? = null
    var serviceLongitude: Double? = null
    var serviceLocationNoApt: String? = null

    internal var serviceList = ArrayList<Pair<String, String>>()

//***************************************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_detail)

        // The pair holds the service, which may be null, and a flag telling whether another
        // service follows it.
        val nextService = DataSource.popCurrentService()
        // When the service is null, the empty default Service stays in place.
        nextService.first?.let {
            serviceOriginalValues = it
        }

        hasServiceAfterThisOne = nextService.second
        // Add back button on status and action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Underline location button
        location.paintFlags = location.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // A tap opens the location dialog. The registration below lets a long press open the copy
        // context menu with the address text.
        location.setOnClickListener {
            this@ServiceDetailActivity.locationClicked()
        }
        registerForContextMenu(location)

        // Any scroll of the outer scroll view refreshes the up and down arrows of the three inner
        // scroll views. Their visible part changes even when they did not scroll themselves.
        serviceDetailScrollView.viewTreeObserver.addOnScrollChangedListener {
            showScrollingIndicatorsForScrollView(findViewById(R.id.noteScrollView))
            showScrollingIndicatorsForScrollView(findViewById(R.id.memoScrollView))
            showScrollingIndicatorsForScrollView(findViewById(R.id.materialScrollView))
        }

        // Notes
        notePlaceholder.webViewClient = WebViewClt(this, this, WhichHTMLView.eNote)
        // Each web view loads the same local viewer page. Its WebViewClt is tagged with a
        // WhichHTMLView value, and loadFinishedFor uses that tag to inject the matching note, memo
        // or material HTML once the page is ready.
        notePlaceholder.settings.allowFileAccessFromFileURLs = true
        notePlaceholder.settings.javaScriptEnabled = true
        notePlaceholder.isVerticalScrollBarEnabled = true
        notePlaceholder.loadUrl("file:///android_asset/richviewer.html" )

        memoPlaceholder.webViewClient = WebViewClt(this, this, WhichHTMLView.eMemo)
        memoPlaceholder.settings.allowFileAccessFromFileURLs = true
        memoPlaceholder.settings.javaScriptEnabled = true
        memoPlaceholder.loadUrl("file:///android_asset/richviewer.html" )

        materialPlaceholder.webViewClient = WebViewClt(this, this, WhichHTMLView.eMaterial)
        materialPlaceholder.settings.allowFileAccessFromFileURLs = true
        materialPlaceholder.settings.javaScriptEnabled = true
        materialPlaceholder.loadUrl("file:///android_asset/richviewer.html" )

        // Employees assigned to the service
        val employeeListView = findViewById<ListView>(R.id.employeeListView)
        // The list starts empty with display mode 0. reloadEmployeeList swaps in a filled adapter
        // later.
        allEmployees = emptyList()
        employeeAdapter = FlexibleArrayAdaptor(this@ServiceDetailActivity, R.layout.simple_list_item, allEmployees, 0)
        employeeListView.adapter = employeeAdapter

        contactLinearLayoutManager = LinearLayoutManager(this)
        contactTableView.apply {
            layoutManager = contactLinearLayoutManager
        }
        // The adapter receives the contactList instance that displayService clears and refills.
        contactAdapter = ContactRecyclerAdapter(contactList)

        contactTableView.adapter = contactAdapter

        worksheetLinearLayoutManager = LinearLayoutManager(this)
        worksheetListView.apply {
            layoutManager = worksheetLinearLayoutManager
        }
        // It starts on the empty worksheetList. reloadWorksheetList sends it new data through
        // updateData.
        worksheetAdapter = WorksheetRecyclerAdapter(worksheetList )
        worksheetListView.adapter = worksheetAdapter
        worksheetListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        serviceFileLinearLayoutManager = LinearLayoutManager(this)
        serviceFilesListView.apply {
            layoutManager = serviceFileLinearLayoutManager
        }
        serviceFileAdapter = FileRecyclerAdapter(fileList)
        // Setting activityContainer gives the adapter a reference back to this activity. The
        // client file adapter below gets the same.
        serviceFileAdapter.activityContainer = this
        serviceFilesListView.adapter = serviceFileAdapter
        serviceFilesListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        clientFileLinearLayoutManager = LinearLayoutManager(this)
        clientFilesListView.apply {
            layoutManager = clientFileLinearLayoutManager
        }
        clientFileAdapter = FileRecyclerAdapter(clientFileList)
        clientFileAdapter.activityContainer = this
        clientFilesListView.adapter = clientFileAdapter
        clientFilesListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        equipmentLinearLayoutManager  = LinearLayoutManager(this)
        equipmentListView.apply{
            layoutManager = equipmentLinearLayoutManager
        }
        // The activity itself is passed to the equipment adapter together with the list.
        equipmentAdapter = EquipmentRecyclerAdapter(equipmentList, this)
        equipmentListView.adapter = equipmentAdapter
        equipmentListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        intransitButton.setOnClickListener {
            this@ServiceDetailActivity.inTransitClicked()
        }
        startButton.setOnClickListener {
            this@ServiceDetailActivity.startServiceClicked()
        }
        stopButton.setOnClickListener {
            this@ServiceDetailActivity.completeServiceClicked()
        }
        notesButton.setOnClickListener {
            this@ServiceDetailActivity.notesFullScreenClicked()
        }
        memoButton.setOnClickListener {
            this@ServiceDetailActivity.memoFullScreenClicked()
        }
        materialButton.setOnClickListener {
            this@ServiceDetailActivity.materialFullScreenClicked()
        }

        worksheetAddButton.setOnClickListener {
            addWorksheet()
        }

        serviceFileAddButton.setOnClickListener {
            addImage("service")
        }
        // The client add button goes through AttachImageClickListener, while the service button
        // calls addImage("service") directly.
        clientFileAddButton.setOnClickListener(AttachImageClickListener(this))

        // This must be set before any startActivityProgress call, because the overlay fade lasts
        // this long.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        // The first element tells whether a pending request exists and the second whether to go in
        // transit on open. The request is cleared right after, so it applies to this opening only.
        val openNextService = DataSource.getNextServiceToOpen()
        if (openNextService.first) {
            setInTransitOnOpen = openNextService.second
        }

        DataSource.setOpenNextService(false, false)

        // A missing extra means assignedToMe. Any value other than the two known ones means
        // unassigned. For example, an extra equal to unassigned.value, or some unknown number,
        // both give unassigned.
        viewWhatService = when (intent.getIntExtra("ViewWhatService", ViewWhatService.assignedToMe.value)) {
            ViewWhatService.assignedToMe.value -> ViewWhatService.assignedToMe
            ViewWhatService.unassigned.value   -> ViewWhatService.unassigned
            else -> ViewWhatService.unassigned
        }
    }

//***************************************************************************************************
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.menu_service_detail, menu)
        return true
    }

//***************************************************************************************************
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The assign item's title follows viewWhatService: "unassign" when the service is assigned
        // to the current employee, and "assign to me" otherwise.
        val onPrepare = super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            menu.findItem(R.id.action_assign_unassign)?.let {
                if (viewWhatService == ViewWhatService.assignedToMe) {
                    it.setTitle(R.string.action_unassign)
                } else {
                    it.setTitle(R.string.action_assign_to_me)
                }
            }
        }
        // The menu is kept so that configureEditMode and setMenuEnable can change its items later.
        optionMenu = menu
        return onPrepare
    }

//***************************************************************************************************
    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menuInflater.inflate(R.menu.menu_service_detail_context, menu)
        // Only Button views give text to copy. Long-pressing the location button, for example,
        // sets clipboardCandidate to the displayed address.
        val button: Button? = v as? Button
        clipboardCandidate = if (button != null) {
            button.text.toString()
        }
        else {
            ""
        }
    }

//***************************************************************************************************
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Only the copy item acts here. Whatever the item, the result of the super call is
        // returned.
        when(item.itemId){
            R.id.context_copy -> {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Text from ConSer", clipboardCandidate)
                clipboard.setPrimaryClip(clip)
            }
            else -> { }
        }
        return super.onContextItemSelected(item)
    }

//***************************************************************************************************
    override fun onStart() {
        super.onStart()

        // The dialog and request appear only when the permission is missing and the platform says
        // a rationale should be shown. In every other case onStart requests nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                val title   = resources.getString(R.string.title_permission_required)
                val message = resources.getString(R.string.permission_phone)

                App.displayDialog(title, message, "Ok", null, null) {
                    // The result arrives in onRequestPermissionsResult under
                    // PERMISSION_REQUEST_PHONE, which then checks the SMS permission.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_PHONE)
                }
            }
        }
    }

//***************************************************************************************************
    override fun onResume() {
        super.onResume()

        // Redisplaying on every resume shows changes made by screens opened from here.
        this.displayService()

        // The flag is cleared before inTransitClicked runs, so a dialog shown during that call
        // cannot lead to a second request when the activity resumes.
        if (setInTransitOnOpen) {
            setInTransitOnOpen = false
            this.inTransitClicked()
        }

        // This runs after displayService so the buttons match the current owner and the read-only
        // state.
        this.updateStatusButton()
    }

//***************************************************************************************************
    override fun onNavigateUp(): Boolean {
        // This closes one overlay service or finishes the activity, like the home item below.
        this.closeServiceClicked()
        return true
    }

    //***************************************************************************************************
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The toolbar home button closes an overlay or the screen through closeServiceClicked.
        android.R.id.home -> {
            this.closeServiceClicked()
            true
        }

        // The confirmation text depends on the current view. An employee listed among the proxy
        // employees cannot assign an unassigned service to themselves, and gets only an error
        // dialog.
        R.id.action_assign_unassign -> {
            var message = resources.getString(R.string.question_confirm_assign_to_me)
            val isEmployeeInAdditionalEmployees = isCurrentEmployeeInAdditionalEmployee()

            if (viewWhatService == ViewWhatService.assignedToMe) {
                message = resources.getString(R.string.question_confirm_unassigned)
            }

            if (viewWhatService == ViewWhatService.unassigned && isEmployeeInAdditionalEmployees) {
                val title = resources.getString(R.string.title_invalid_employee)
                val error = resources.getString(R.string.message_invalid_employee)

                App.displayDialog(title, error, getString(R.string.cancel), null, null) { }
            } else {
                val title = resources.getString(R.string.title_confirm_changes)
                App.displayDialog(title, message, getString(R.string.yes), getString(R.string.no), null) {
                    if (it == DialogButton.Positive) {
                        // From the assigned view, confirming sends
                        // DataSource.unassignedEmployeeID, which unassigns the service. From the
                        // unassigned view it sends the current employee's ID.
                        val employeeID = if (viewWhatService == ViewWhatService.assignedToMe) DataSource.unassignedEmployeeID else DataSource.employeeID
                        this.assignServiceTo(employeeID)
                    }
                }
            }

            true
        }

        R.id.action_edit_clicked -> {
            // The adapters' current lists are copied into DataSource before the edit screen
            // starts, so that screen can read them. The edited service comes back in
            // onActivityResult under ACTIVITY_EDIT_SERVICE.
            DataSource.currentServiceWorksheetList = worksheetAdapter.getItems()
            DataSource.currentServiceFileList = serviceFileAdapter.getItems()
            DataSource.currentClientFileList = clientFileAdapter.getItems()

            val intent = Intent(this, EditServiceActivity::class.java)
            this.startActivityForResult(intent, ACTIVITY_EDIT_SERVICE)
            true
        }

        // There are two history item IDs, and configureEditMode shows only one of them at a time,
        // depending on read-only mode.
        R.id.action_history -> {
            this.historyClicked()
            true
        }

        R.id.action_history_as_action -> {
            this.historyClicked()
            true
        }
        else -> {
            // Unknown items are passed to super, but true is returned whatever super reports.
            super.onOptionsItemSelected(item)
            true
        }
    }

//***************************************************************************************************
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // PERMISSION_REQUEST_PHONE is the CALL_PHONE request from onStart. Its result chains the
        // SEND_SMS request. These codes are separate from the onActivityResult codes.
        when (requestCode) {
            PERMISSION_REQUEST_PHONE -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS ) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                        val title   = resources.getString(R.string.title_permission_required)
                        val message = resources.getString(R.string.permission_sms)

                        App.displayDialog(title, message, "Ok", null, null) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), PERMISSION_REQUEST_SMS)
                        }
                    }
                }
            }
        }
    }

//***************************************************************************************************
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Any result other than RESULT_OK, such as a cancelled picker or edit, is ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            // This is the edit screen started from the options menu. The edited service is
            // read back with popCurrentService, and the three web views are refreshed. A null
            // field leaves its view as it was.
            if (requestCode == ACTIVITY_EDIT_SERVICE) {
                val service = DataSource.popCurrentService()
                service.first?.let {
                    this.serviceOriginalValues = it
                    it.note?.let { updateWebView(notePlaceholder, it) { } }
                    serviceOriginalValues.memo?.let { updateWebView(memoPlaceholder, it) { } }
                    serviceOriginalValues.BOM?.let { updateWebView(materialPlaceholder, it) { } }
                }
            }
            else if (requestCode == ACTIVITY_OPEN_GALLERY_FOR_CLIENT || requestCode == ACTIVITY_OPEN_GALLERY_FOR_SERVICE) {
                if (data != null) {
                    val imageURI = ArrayList<Uri>()

                    // With a multiple selection the URIs come in clipData. With a single pick only
                    // data.data is set.
                    if (data.clipData != null) {
                        // User selected multiple images
                        val mClipData = data.clipData
                        mClipData?.let { clipData ->
                            for (i in 0 until clipData.itemCount) {
                                imageURI.add(clipData.getItemAt(i).uri)
                            }
                        }
                    } else {
                        // User selected a single image
                        val uri = data.data
                        uri?.let {
                            imageURI.add(it)
                        }
                    }

                    // The gallery request code decides the upload type. For example,
                    // ACTIVITY_OPEN_GALLERY_FOR_CLIENT gives "client", and the service code gives
                    // "service".
                    prepareImage(imageURI, if (requestCode == ACTIVITY_OPEN_GALLERY_FOR_CLIENT) "client" else "service")
                }
            }
            else if (requestCode == ACTIVITY_OPEN_CAMERA_FOR_SERVICE || requestCode == ACTIVITY_OPEN_CAMERA_FOR_CLIENT) {
                // The camera codes match addImage, for a client or a service photo.
                // The URI is the one stored through setCameraImageCaptureURI before the capture.
                // Nothing happens when it is null.
                cameraImageCaptureURI?.let {
                    prepareImage(arrayListOf(it), if (requestCode == ACTIVITY_OPEN_CAMERA_FOR_CLIENT) "client" else "service")

                    // After the URI is handed to prepareImage, the captured file at the URI's path
                    // is deleted if it exists.
                    val filePath = it.path
                    if (filePath != null) {
                        val cameraFile = File(filePath)
                        if (cameraFile.exists()) {
                            cameraFile.delete()
                        }
                    }
                }
            }
        }
    }

//***************************************************************************************************
    private fun reloadReportModelList(notUsed: Boolean, completionHandler: (ArrayList<Pair<String, String>>) -> Unit) {
        // The selection dialog calls this through loadValueCallback and gets the picker pairs
        // built in getReportSelectionFromUser.
        completionHandler(worksheetPickerList)
    }

//***************************************************************************************************
    private fun getReportSelectionFromUser(completionHandler: (String?, String?) -> Unit) {
        val title   = resources.getString(R.string.title_select_worksheet_template)
        val message = resources.getString(R.string.select_worksheet_template_message)
        val filter  = resources.getString(R.string.viewing_mobile_user_only)
        val reportPickerDialog = ItemSelectionDialog(title, message, filter)

        // The picker list is rebuilt on each call, so entries from an earlier add do not stay.
        // Models missing an id or a title are skipped. For example, models (a,"T") and (null,"U")
        // give only ("a","T").
        worksheetPickerList.clear()
        worksheetModelList.forEach {
            if (it._id != null && it.title != null) {
                worksheetPickerList.add(Pair(it._id!!, it.title!!))
            }
        }

        // The filter switch is hidden, so the filter text passed above is not offered as a toggle.
        reportPickerDialog.hideFilterSwitch()
        reportPickerDialog.loadValueCallback = this::reloadReportModelList
        // The user's choice reaches completionHandler through ReportSelectionDialogCallback.
        reportPickerDialog.show(this, ReportSelectionDialogCallback(completionHandler))
    }

//***************************************************************************************************
    private fun getWorksheetParams() {
        // WorksheetParamsCallback receives the chosen template id and title.
        getReportSelectionFromUser(WorksheetParamsCallback(this@ServiceDetailActivity))
    }

//***************************************************************************************************
    private fun addWorksheet() {
        // The models must be fetched before the picker opens, because getReportSelectionFromUser
        // builds its entries from worksheetModelList. A null result counts as empty and shows the
        // "no model" dialog instead.
        getWorksheetModelList(false, true, this) { data: ArrayList<Report>? ->
            worksheetModelList = data ?: arrayListOf()

            if (worksheetModelList.isEmpty()) {
                val title   = getString(R.string.title_no_document_model_found)
                val message = getString(R.string.no_worksheet_model_found_message)

                App.displayDialog(title, message, getString(R.string.cancel), null, null) { }
            } else {
                getWorksheetParams()
            }
        }
    }

//***************************************************************************************************
    private fun locationClicked() {
        // The map opens only when the preferred map app is GoogleMap. Any other preference makes
        // the button do nothing.
        val loadMap = {
            when (App.preferences.prefMapApp) {
                MapApp.GoogleMap -> openGoogleMapForPlace()
                else -> { }
            }
        }

        // The dialog is built on ConSerApp.currentActivity. When that is null, nothing is shown.
        val currentActivity = ConSerApp.currentActivity
        currentActivity?.let {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(it)
            alertDialog.setTitle(R.string.title_location)
            alertDialog.setMessage(serviceLocation)
            alertDialog.setPositiveButton(R.string.button_open_map) { _: DialogInterface?, _: Int ->
                loadMap()
            }

            alertDialog.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> }
            alertDialog.create().show()
        }
    }

//***************************************************************************************************
    private fun inTransitClicked() {
        // Only the employee the service is assigned to may change its status. Everyone else gets a
        // dialog asking them to assign it first.
        if (serviceOriginalValues.employeeObjectID == DataSource.employeeID) {
            val title = resources.getString(R.string.title_tech_in_transit)
            val message = resources.getString(R.string.question_tech_in_transit)
            // changeServiceStatus asks for confirmation and reports success. A false result means
            // the service IDs could not be found, so the user is asked to reload.
            this.changeServiceStatus(title, message, ServiceCallState.eTechInTransit) {
                if (it) {
                    this.displayService()
                } else {
                    val errorTitle   = resources.getString(R.string.title_cannot_change_state)
                    val errorMessage = resources.getString(R.string.need_to_reload_service)
                    App.displayDialog(errorTitle, errorMessage, "Ok", null, null) { }
                }
            }
        } else {
            val title = resources.getString(R.string.title_cannot_change_state)
            val error = resources.getString(R.string.need_to_assign_service_to_you)

            App.displayDialog(title, error, getString(R.string.cancel), null, null) { }
        }
    }

//***************************************************************************************************
    private fun startServiceClicked() {
        // This follows the same path as inTransitClicked, with the in-progress state as the
        // target.
        if (serviceOriginalValues.employeeObjectID == DataSource.employeeID) {
            val title   = resources.getString(R.string.title_start_service)
            val message = resources.getString(R.string.question_start_service)
            this.changeServiceStatus(title, message, ServiceCallState.eInProgress) {
                if (it) {
                    this.displayService()
                } else {
                    val errorTitle      = resources.getString(R.string.title_cannot_change_state)
                    val errorMessage    = resources.getString(R.string.need_to_reload_service)
                    App.displayDialog(errorTitle, errorMessage, "Ok", null, null) { }
                }
            }
        } else {
            val title = resources.getString(R.string.title_cannot_change_state)
            val error = resources.getString(R.string.need_to_assign_service_to_you)

            App.displayDialog(title, error, getString(R.string.cancel), null, null) { }
        }
    }

//***************************************************************************************************
    private fun completeServiceClicked() {
        // Completing first fetches the current user's permissions.
        // CompleteServiceClickedPermissionsCallback then decides whether to run
        // CompleteServiceClickedAction.
        if (serviceOriginalValues.employeeObjectID == DataSource.employeeID) {
            val completeServiceAction = CompleteServiceClickedAction(this)
            DataSource.getCurrentUserPermissions(CompleteServiceClickedPermissionsCallback(this, completeServiceAction))
        } else {
            val title = resources.getString(R.string.title_cannot_change_state)
            val error = resources.getString(R.string.need_to_assign_service_to_you)

            App.displayDialog(title, error, getString(R.string.cancel), null, null) { }
        }
    }

//***************************************************************************************************
    private fun notesFullScreenClicked() {
        // The HTML comes from serviceOriginalValues, not from an overlay service, and may be null.
        // The same holds for the memo and material screens below.
        val intent = Intent(this, TextFullScreenActivity::class.java)
        intent.putExtra("title", getString(R.string.notes_label))
        intent.putExtra("HTMLContent", this.serviceOriginalValues.note)
        startActivity(intent)
    }

//***************************************************************************************************
    private fun memoFullScreenClicked() {
        val intent = Intent(this, TextFullScreenActivity::class.java)
        intent.putExtra("title", getString(R.string.memo_label))
        intent.putExtra("HTMLContent", this.serviceOriginalValues.memo)
        startActivity(intent)
    }

//***************************************************************************************************
    private fun materialFullScreenClicked() {
        val intent = Intent(this, TextFullScreenActivity::class.java)
        intent.putExtra("title", getString(R.string.material_required_label))
        intent.putExtra("HTMLContent", this.serviceOriginalValues.BOM)
        startActivity(intent)
    }

//***************************************************************************************************
    private fun historyClicked() {
        // The client ID comes from the customer object's _id. A null or empty ID sends a Sentry
        // message and opens nothing.
        val clientObjectID = serviceOriginalValues.customerObjectID
        val clientID = if (clientObjectID?._id?.isNotEmpty() == true) serviceOriginalValues.customerObjectID!!._id!! else ""
        if (clientID.isEmpty()) {
            Sentry.captureMessage("Service history clicked, but clientID is empty.")
            return
        }

        // HistoryClickedAction runs only after the progress overlay has faded in.
        startActivityProgress(HistoryClickedAction(this, clientID))
    }

//***************************************************************************************************
    private fun closeServiceClicked() {
        // When overlays exist, the first entry is removed and the screen is redrawn. The web views
        // are reloaded so that loadFinishedFor injects the content of the service now shown. With
        // no overlays, the activity finishes.
        if (overlayServices.isNotEmpty()) {
            overlayServices.removeAt(0)
            this.displayService()

            this.notePlaceholder.reload()
            this.memoPlaceholder.reload()
            this.materialPlaceholder.reload()
        } else {
            finish()
        }
    }

//***************************************************************************************************
    internal fun addImage(forWho: String) {
        // Any value other than "client" is handled as a service image.
        val isClient     = (forWho == "client")
        // Camera request code first, gallery request code second
        val cameraRequestCode = if (isClient) ACTIVITY_OPEN_CAMERA_FOR_CLIENT else ACTIVITY_OPEN_CAMERA_FOR_SERVICE
        val galleryRequestCode = if (isClient) ACTIVITY_OPEN_GALLERY_FOR_CLIENT else ACTIVITY_OPEN_GALLERY_FOR_SERVICE
        // askPermissionAndGetPhoto receives both request codes, and onActivityResult maps
        // whichever one returns back to "client" or "service".
        askPermissionAndGetPhoto(this, cameraRequestCode, galleryRequestCode, this)
    }

//***************************************************************************************************
    private fun assignServiceTo(employeeID: String) {
        // This requires serviceOriginalValues.ID to be non-null, or it throws
        // NullPointerException. The outcome is handled by AssignServiceToHandler, which knows the
        // target employee.
        val serviceID = serviceOriginalValues.ID!!
        DataSource.setServiceAssignation(employeeID, serviceID, AssignServiceToHandler(this, employeeID))
    }

//***************************************************************************************************
    override fun loadFinishedFor(whichView: WhichHTMLView?) {
        // The content comes from the last overlay service when it has one, and otherwise from
        // serviceOriginalValues. A null field leaves its web view as it was.
        var service = serviceOriginalValues
        if (overlayServices.isNotEmpty()) {
            overlayServices.last().service?.let {
                service = it
            }
        }

        when (whichView) {
            WhichHTMLView.eNote     -> { service.note?.let {
                updateWebView(notePlaceholder, it) { }
            } }
            WhichHTMLView.eMemo     -> { service.memo?.let {
                updateWebView(memoPlaceholder, it) { }
            } }
            WhichHTMLView.eMaterial -> { service.BOM?.let {
                updateWebView(materialPlaceholder, it) { }
            } }
            else -> {}
        }
    }

//***************************************************************************************************
    override fun getEquipmentTypeAt(index: Int): EquipmentType? {
        // An index at or past the end of the list gives null.
        if (index < this.equipmentTypeList.size) {
            return this.equipmentTypeList[index]
        }

        return null
    }

//***************************************************************************************************
    override fun setCameraImageCaptureURI(imageURI: Uri) {
        // This must be called before the camera starts, because onActivityResult reads the stored
        // URI when the capture returns.
        this.cameraImageCaptureURI = imageURI
    }

//***************************************************************************************************
    override fun startActivityProgress(completionHandler: () -> Unit) {
        // The menu is disabled, and the overlay fades from alpha 0 to 0.8 over
        // shortAnimationDuration. The handler runs from onAnimationEnd, so the work starts only
        // once the overlay covers the screen.
        setMenuEnable(false)

        serviceDetailProgressBarHolder.alpha = 0.0f
        serviceDetailProgressBarHolder.visibility = View.VISIBLE
        serviceDetailProgressBarHolder.animate().alpha(0.8f).setDuration(shortAnimationDuration.toLong()).setListener(object: Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                completionHandler()
            }
        })
    }

//***************************************************************************************************
    override fun stopActivityProgress(completionHandler: () -> Unit) {
        // Unlike the start, the overlay is hidden at once with no fade, and the handler runs
        // synchronously.
        setMenuEnable(true)
        serviceDetailProgressBarHolder.visibility = View.GONE
        completionHandler()
    }

//***************************************************************************************************
    override fun startProgress(showProgress: Boolean, completionHandler: () -> Unit) {
        // With showProgress false, only the menu is disabled, and the handler runs right away.
        if (showProgress) {
            startActivityProgress(completionHandler)
        } else {
            setMenuEnable(false)
            completionHandler()
        }
    }

//***************************************************************************************************
    override fun stopProgress(showProgress: Boolean, completionHandler: () -> Unit) {
        // This mirrors startProgress: with showProgress false, only the menu is re-enabled.
        if (showProgress) {
            stopActivityProgress(completionHandler)
        } else {
            setMenuEnable(true)
            completionHandler()
        }
    }

//***************************************************************************************************
    override fun disableNavBar() {
    }

//***************************************************************************************************
    override fun enableNavBar() {
    }

//***************************************************************************************************
    internal fun isThereServiceAfterThisOne(completionHandler: (Boolean) -> Unit) {
        var hasOne = false
        // The date span for App.currentDate sets which services are fetched.
        val (from, to, timeShift) = DataSource.getCurrentDateSpan(App.currentDate)
        DataSource.getServiceList(from, to, timeShift) { success, pData ->
            val sortedServiceList = pData.orEmpty().filterNotNull().sortedWith(CompareServiceWithStartDate)

            for (serviceIndex in 0 until sortedServiceList.size-1) {
                if (sortedServiceList[serviceIndex]._id == serviceOriginalValues._id) {
                    if (serviceIndex < sortedServiceList.size - 1) {
                        hasOne = true
                    }
                }
            }

            // Null entries are dropped and the rest are sorted by start date. The result is true
            // when this service's _id sits before the last position. For example, with sorted A,
            // B, C, service B gives true and service C gives false.
            completionHandler(hasOne)
        }
    }

//***************************************************************************************************
    internal fun openServiceReadOnly(serviceID: String) {
        // OpenServiceReadOnly runs once the progress overlay has faded in.
        startActivityProgress(OpenServiceReadOnly(this, serviceID))
    }

//***************************************************************************************************
    private fun openGoogleMapForPlace() {
        var location = ""

        // The query prefers the address without an apartment and falls back to serviceLocation.
        // With neither, there is no query.
        if (serviceLocationNoApt?.isNotEmpty() == true) {
            location = "?q=" + Uri.encode(serviceLocationNoApt)
        } else if (serviceLocation.isNotEmpty()) {
            location = "?q=" + Uri.encode(serviceLocation)
        }

        // Without both coordinates the point is "0,0". For example, latitude 45.5, longitude -73.6
        // and address "1 Main St" give "geo:45.5,-73.6?q=1%20Main%20St".
        val coordinates = if (serviceLatitude != null && serviceLongitude != null) "${serviceLatitude},${serviceLongitude}" else "0,0"
        val mapInfo = "geo:$coordinates$location"

        val gmmIntentUri = Uri.parse(mapInfo)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // The intent is limited to the maps app package. When no activity resolves for it, nothing
        // is started.
        mapIntent.setPackage("com.google.android.apps.maps")
        if (mapIntent.resolveActivity(this@ServiceDetailActivity.packageManager) != null) {
            this.startActivity(mapIntent)
        }
    }

    internal fun isServiceReadOnly(): Boolean {
        // Only the last overlay decides. With no overlays, the service is editable.
        return if (overlayServices.isNotEmpty()) {
            overlayServices.last().readOnly
        } else { false }
    }

//***************************************************************************************************
    internal fun displayService() {
        var readOnly = false
        var service = this.serviceOriginalValues

        // Texts and contacts are reset first, so fields that the new service lacks do not show the
        // previous service's values.
        company.text                    = ""
        scheduledTime.text              = ""
        executedTime.text               = ""
        statusValue.text                = ""
        contactList.clear()

        // The last overlay's service is shown when it has one, and its readOnly flag is used even
        // when its service is null.
        if (overlayServices.isNotEmpty()) {
            val overlayService = overlayServices.last()
            overlayService.service?.let {
                service = it
            }
            readOnly = overlayService.readOnly
        }

        // Each customer name gives a name row, with the first name and a space added only when the
        // first name is not empty, then the last name. For example, F and L give "F L". Rows for
        // that name's numbers follow.
        service.customerObjectID?.profile?.let { customerInfo ->
            customerInfo.names?.forEach { name ->
                val contactItem = ContactItem()
                contactItem.mItemType = ContactItemType.eName
                if (name.firstName.isNotEmpty()) {
                    contactItem.mValue = "${name.firstName} "
                }
                contactItem.mValue = contactItem.mValue + name.lastName

                if (this.contactName.isEmpty()) {
                    this.contactName = contactItem.mValue
                }

                this.contactList.add(contactItem)

                // A number is listed only when both its title and its number are non-empty, and
                // its row type comes from the title.
                name.phoneNumber?.forEach {
                    if (it.title.isNotEmpty() && it.number.isNotEmpty()) {
                        val contactItem = ContactItem()
                        contactItem.mItemType = ContactItemType.fromString(it.title)
                        contactItem.mValue = formatPhoneNumber(it.number)

                        this.contactList.add(contactItem)
                    }
                }
            }

            // Each customer-level number adds two rows: a label from ContactItemTypeString, or
            // "Telephone:" when the type has no label, and then the formatted number.
            customerInfo.phoneNumbers?.forEach {
                if (it.title.isNotEmpty() && it.number.isNotEmpty()) {
                    val contactType = ContactItemType.fromString(it.title)
                    val contactItem = ContactItem()
                    contactItem.mItemType = ContactItemType.eName
                    contactItem.mValue = ContactItemTypeString[contactType.value] ?: "Telephone:"
                    this.contactList.add(contactItem)

                    val contactItem2 = ContactItem()
                    contactItem2.mItemType = ContactItemType.fromString(it.title)
                    contactItem2.mValue = formatPhoneNumber(it.number)

                    this.contactList.add(contactItem2)
                }
            }

            // The adapter is refreshed only inside this block, so when the customer has no profile
            // it keeps the rows it already had.
            this.contactAdapter.updateData(this.contactList)

            company.text = customerInfo.company

            // An empty company shows the "no company" text in gray. A non-empty company replaces
            // contactName as the action bar title.
            if (customerInfo.company.isEmpty()) {
                company.text = getString(R.string.no_company)
                company.setTextColor(Color.GRAY)
            } else {
                this.contactName = customerInfo.company
            }

        }

        // Missing dates leave blanks. For example, a start time T with no end date shows "T - ".
        var startDateAsString = ""
        var startDateAsTime = ""
        var endDateAsTime = ""

        service.startDate?.let {
            startDateAsString = it.getDateAsString(App.preferences.prefDateFormat)
            startDateAsTime   = it.getTimeLocal()
        }

        service.endDate?.let {
            endDateAsTime = it.getTimeLocal()
        }

        scheduledTime.text = "$startDateAsTime - $endDateAsTime"

        subMessage.text = startDateAsString

        // A null status is read as unconfirmed. An unknown value gives blank text and a transparent
        // icon.
        val status = service.status ?: ServiceCallState.eUnconfirmed.value
        if (status == ServiceCallState.eUnconfirmed.value) {
            statusValue.text = getString(R.string.service_unconfirmed)
            statusIcon.setImageResource(R.drawable.unconfirmed)
        } else if (status == ServiceCallState.eConfirmed.value) {
            statusValue.text = getString(R.string.service_confirmed)
            statusIcon.setImageResource(R.drawable.confirmed)
        } else if (status == ServiceCallState.eInProgress.value) {
            statusValue.text = getString(R.string.service_in_progress)
            statusIcon.setImageResource(R.drawable.inprogress)
        } else if (status == ServiceCallState.eCompleted.value) {
            statusValue.text = getString(R.string.service_completed)
            statusIcon.setImageResource(R.drawable.completed)
        } else if (status == ServiceCallState.eTechInTransit.value) {
            statusValue.text = getString(R.string.service_tech_in_transit)
            statusIcon.setImageResource(R.drawable.transit)
        } else if (status == ServiceCallState.eWaitingClientCallback.value) {
            statusValue.text = getString(R.string.service_waiting_callback)
            statusIcon.setImageResource(R.drawable.clientcallback)
        } else {
            statusValue.text = ""
            statusIcon.setImageResource(android.R.color.transparent)
        }

        // The executed time appears only when a real start exists, and the real end is appended
        // when present. Otherwise the text stays empty from the reset above.
        service.realStartDate?.let {
            var executedTimeValue = it.getTimeLocal()

            service.realEndDate?.let {
                executedTimeValue += " - " + it.getTimeLocal()
            }

            executedTime.text = executedTimeValue
        }

        // A null or empty location hides the button. serviceLocationNoApt is the shown service's,
        // null when it has none.
        service.eventLocation?.let {
            if (it.isNotEmpty()) {
                location.text = it
                location.visibility = View.VISIBLE
                serviceLocation = it
                serviceLocationNoApt = service.eventLocationNoApt
            } else {
                location.visibility = View.GONE
            }
        } ?: run {
            location.visibility = View.GONE
        }

        // The coordinates are set only when both strings parse as doubles. Otherwise they stay
        // null, so no earlier service's coordinates are used.
        serviceLatitude = null
        serviceLongitude = null
        service.geocodeLatitude?.let {
            if (it.isNotEmpty()) {
                service.geocodeLongitude?.let {
                    if (it.isNotEmpty() && it.toDoubleOrNull() != null) {
                        service.geocodeLatitude?.let {
                            if (it.toDoubleOrNull() != null) {
                                serviceLatitude = it.toDouble()
                                serviceLongitude = service.geocodeLongitude?.toDouble()
                            }
                        }
                    }
                }
            }
        }

        // A null worksheet number shows as an empty string.
        serviceAction.text = service.action
        worksheetNumberValue.text = service.worksheetNumber ?: ""

        supportActionBar?.title = contactName

        // These reloads are asynchronous and update their lists from callbacks. A null service or
        // customer ID skips them.
        reloadWorksheetList(service._id)

        reloadFileList(service._id, service.customerObjectID?._id)
        reloadEquipmentList(service.customerObjectID?._id)
        // The lists are cleared before the employee lookup, whose callback gets both this activity
        // and the shown service.
        assignedEmployee.clear()
        assignedProxyEmployees.clear()

        if (service.employeeObjectID != null) {
            val employeeList = listOf(service.employeeObjectID!!)
            // The lookup runs in LocalStorage on GlobalScope, and its results reach
            // DisplayServiceEmployeeIdsCallback.
            LocalStorage.getEmployeesWithEmployeeID(GlobalScope, employeeList, DisplayServiceEmployeeIdsCallback(this@ServiceDetailActivity, service))
        }

        // This runs last, so the buttons and menu items match the shown service's read-only flag.
        this.configureEditMode(readOnly)
    }

//***************************************************************************************************
    internal fun reloadEmployeeList() {
        // The adapter and icon changes are posted to the UI thread, because view updates must run
        // there even when this is called from a background callback.
        runOnUiThread {
            var displayAll = 0

            // Mode 1 is used only for a proxy service with more than one employee name, judged
            // from serviceOriginalValues rather than the overlay.
            if (serviceOriginalValues.isProxy && allEmployees.size > 1) {
                displayAll = 1
            }

            employeeAdapter = FlexibleArrayAdaptor(this@ServiceDetailActivity, R.layout.simple_list_item, allEmployees, displayAll)
            employeeListView.adapter = employeeAdapter

            // With more than one employee name, the icon shows a group. Otherwise it shows a
            // single employee.
            if (allEmployees.size > 1) {
                employeeIcon.setImageResource(R.drawable.allservices_24_24)
            } else {
                employeeIcon.setImageResource(R.drawable.employee)
            }
        }
    }

//***************************************************************************************************
    internal fun reloadWorksheetList(serviceID: String?) {
        // A null service ID fetches nothing, and the worksheet list keeps its content.
        serviceID?.let {
            DataSource.getWorksheetsForService(it) { success, pData ->
                worksheetList = pData.orEmpty().filterNotNull().toTypedArray()
                // The read-only flag is set before the data so the rows are built in the right
                // mode.
                worksheetAdapter.readOnlyActivity = isServiceReadOnly()
                worksheetAdapter.updateData(worksheetList)
            }
        }
    }

//***************************************************************************************************
    internal fun reloadFileList(serviceID: String?, customerID: String?) {
        serviceID?.let {
            // FileListLoaded receives the service ID, this activity and the customer ID. A null
            // service ID skips the load.
            DataSource.getAttachmentsFor(it, FileListLoaded(it, this@ServiceDetailActivity, customerID))
        }
    }

//***************************************************************************************************
    private fun reloadEquipmentList(customerID: String?) {
        customerID?.let {
            // A null customer ID leaves the equipment list unchanged.
            DataSource.getEquipmentListForClient(it, EquipmentListCallback(this))
        }
    }

//***************************************************************************************************
    private fun showScrollingIndicatorsForScrollView(scrollView: ScrollView) {
        // Arrows hide within 20 pixels of either end. For example, with content 500 high and a
        // view 200 high, scrollY 10 hides the up arrow, and scrollY 290 gives 490, which is over
        // 480, so the down arrow hides.
        val maxScroll = scrollView.getChildAt(0).height
        val scrollValue = scrollView.scrollY + scrollView.height

        val topU = if (scrollView.scrollY < 20) View.INVISIBLE else View.VISIBLE
        val bottomU = if (scrollValue > (maxScroll - 20)) View.INVISIBLE else View.VISIBLE

        // The views are compared by identity to pick which pair of arrows to update. An unknown
        // scroll view changes nothing.
        if (scrollView === noteScrollView) {
            notesScrollUpIndicator.visibility = topU
            notesScrollDownIndicator.visibility = bottomU
        } else if (scrollView === memoScrollView) {
            memoScrollUpIndicator.visibility = topU
            memoScrollDownIndicator.visibility = bottomU
        } else if (scrollView === materialScrollView) {
            materialScrollUpIndicator.visibility = topU
            materialScrollDownIndicator.visibility = bottomU
        }
    }

//***************************************************************************************************
    private fun prepareImage(inURIs: ArrayList<Uri>, forType: String) {
        // Both counters start at 0 and are shared by reference between ProcessNextImage and its
        // callbacks, so progress written on one side is read on the other.
        val nextImageIndex = Ref.IntRef()
        nextImageIndex.element = 0

        val uploadFailedCount = Ref.IntRef()
        uploadFailedCount.element = 0

        // An empty URI list returns before any overlay is shown or the menu is disabled.
        if (inURIs.isEmpty()) {
            return
        }

        // ProcessNextImage works through the URIs with PrepImage for the given type. The first
        // step starts only after the progress overlay has faded in.
        val prepImage = PrepImage(this, forType)

        val imagePreparer = ProcessNextImage(this, nextImageIndex, inURIs, prepImage, uploadFailedCount)
        this.startActivityProgress(ProcessNextImageAgain(imagePreparer))
    }

//***************************************************************************************************
    // Switches the service detail screen between "ReadOnly" and editable mode
    private fun configureEditMode(readOnly: Boolean) {
        if (readOnly) {
            // In read-only mode, the up button shows a close icon, and only the action-bar history
            // item stays visible.
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
            optionMenu?.findItem(R.id.action_history)?.isVisible = false
            optionMenu?.findItem(R.id.action_assign_unassign)?.isVisible = false
            optionMenu?.findItem(R.id.action_edit_clicked)?.isVisible = false
            optionMenu?.findItem(R.id.action_history_as_action)?.isVisible = true

            // The status buttons are disabled, and the three add buttons are hidden and disabled,
            // so no change can start from an overlay.
            constraintMessage.visibility = View.VISIBLE
            intransitButton.isEnabled = false
            startButton.isEnabled = false
            stopButton.isEnabled = false

            worksheetAddButton.visibility = View.GONE
            worksheetAddButton.isEnabled = false
            serviceFileAddButton.visibility = View.GONE
            serviceFileAddButton.isEnabled = false
            clientFileAddButton.visibility = View.GONE
            clientFileAddButton.isEnabled = false
        } else {
            // The value 0 restores the theme's default up indicator. Editable mode reverses each
            // of the read-only settings.
            supportActionBar?.setHomeAsUpIndicator(0)
            optionMenu?.findItem(R.id.action_history)?.isVisible = true
            optionMenu?.findItem(R.id.action_assign_unassign)?.isVisible = true
            optionMenu?.findItem(R.id.action_edit_clicked)?.isVisible = true
            optionMenu?.findItem(R.id.action_history_as_action)?.isVisible = false

            constraintMessage.visibility = View.GONE
            intransitButton.isEnabled = true
            startButton.isEnabled = true
            stopButton.isEnabled = true

            worksheetAddButton.visibility = View.VISIBLE
            worksheetAddButton.isEnabled = true
            serviceFileAddButton.visibility = View.VISIBLE
            serviceFileAddButton.isEnabled = true
            clientFileAddButton.visibility = View.VISIBLE
            clientFileAddButton.isEnabled = true
        }
    }

//***************************************************************************************************
    internal fun changeServiceStatus(title: String, message: String, status: ServiceCallState, completionHandler: (Boolean) -> Unit) {
        // The ids are held in Ref boxes so that ChangeServiceStatusAction, built just below, shares the
        // same holders. Values written by the fallback that follows are therefore seen by the
        // action, even though it was created before them.
        val serviceID = Ref.LongRef()
        serviceID.element = 0
        val serviceIDStr = Ref.ObjectRef<String>()
        serviceIDStr.element = ""

        serviceOriginalValues.ID?.let {
            serviceID.element = it
        }
        serviceOriginalValues._id?.let {
            serviceIDStr.element = it
        }

        val changeStatusAction = ChangeServiceStatusAction(this, status, serviceID, serviceIDStr, completionHandler)

        // When either ID is missing, the current service is popped from DataSource, which also
        // replaces serviceOriginalValues. The shared holders then carry the new IDs into the
        // action built above.
        if (serviceID.element.toInt() == 0 || serviceIDStr.element == "") {
            val service = DataSource.popCurrentService()
            service.first?.let {
                this.serviceOriginalValues = it
                it.ID?.let {
                    serviceID.element = it
                }
                it._id?.let {
                    serviceIDStr.element = it
                }
            }
        }

        // The confirm dialog appears only when both IDs are set, and ChangeServiceStatusConfirm
        // runs the action on confirmation. For example, ID 0 with an empty pop reports false at
        // once, with no dialog.
        if (serviceID.element.toInt() != 0 && serviceIDStr.element != "") {
            val yesButton = getString(R.string.yes)
            val noButton = getString(R.string.no)

            App.displayDialog(title, message, yesButton, noButton, null, ChangeServiceStatusConfirm(changeStatusAction))
        } else {
            completionHandler(false)
        }
    }

//***************************************************************************************************
    internal fun updateStatusButton() {
        // The buttons are enabled only for the assigned employee on a service that is not
        // read-only. Every other case disables all three.
        if (serviceOriginalValues.employeeObjectID == DataSource.employeeID) {
            if (isServiceReadOnly()) {
                intransitButton.isEnabled = false
                startButton.isEnabled = false
                stopButton.isEnabled = false
            } else {
                intransitButton.isEnabled = true
                startButton.isEnabled = true
                stopButton.isEnabled = true
            }
        } else {
            intransitButton.isEnabled = false
            startButton.isEnabled = false
            stopButton.isEnabled = false
        }
    }

//***************************************************************************************************
    private fun isCurrentEmployeeInAdditionalEmployee(): Boolean {
        var foundEmployee = false

        // A null proxy list gives false.
        serviceOriginalValues.proxyEmployeeIDs?.let {
            it.forEach {
                if (it == DataSource.employeeID) {
                    foundEmployee = true
                }
            }
        }

        return foundEmployee
    }

//***************************************************************************************************
    private fun formatPhoneNumber(phoneNumber: String): String {
        var formatted = phoneNumber

        // Only a number of exactly ten characters is split 3-3-4. For example, "5145551234"
        // becomes "514-555-1234", and any other length is returned unchanged.
        if (phoneNumber.length == 10) {
            val firstPart  = phoneNumber.substring(0, 3)
            val secondPart = phoneNumber.substring(3, 6)
            val thirdPart  = phoneNumber.substring(6)
            formatted = "$firstPart-$secondPart-$thirdPart"
        }

        return formatted
    }

//***************************************************************************************************
    private fun setMenuEnable(enable: Boolean) {
        // Nothing happens before the menu has been prepared, and that includes the home button,
        // which is toggled only inside this block.
        optionMenu?.let {
            val edit = it.findItem(R.id.action_edit_clicked)
            edit.isEnabled = enable

            val assign = it.findItem(R.id.action_assign_unassign)
            assign.isEnabled = enable

            supportActionBar?.setHomeButtonEnabled(enable)
        }
    }

//***************************************************************************************************
    internal fun displayConnectionError(completionHandler: () -> Unit) {
        // DisplayConnectionErrorListener runs completionHandler when the error dialog is dismissed
        // with its cancel button.
        val title   = resources.getString(R.string.title_error_update_service)
        val message = resources.getString(R.string.message_error_update_service)

        App.displayDialog(title, message, getString(R.string.cancel), null, null, DisplayConnectionErrorListener(completionHandler))
    }
}

/**
 * The permission codes are used only with requestPermissions and onRequestPermissionsResult. The
 * phone code also starts the SMS request.
 */
const val PERMISSION_REQUEST_PHONE = 0
const val PERMISSION_REQUEST_SMS = 1
/**
 * This is the request code for the edit screen, matched in onActivityResult to reload the edited
 * service.
 */
const val ACTIVITY_EDIT_SERVICE = 100

// Display labels for each contact item type, keyed by the type's value
val ContactItemTypeString: HashMap<String, String> = hashMapOf(
    ContactItemType.eHomeNumber.value to "Home:",
    ContactItemType.eOfficeNumber.value to "Office:",
    ContactItemType.eOffice2Number.value to "Toll Free:",
    ContactItemType.eCellNumber.value to "Cellular:",
    ContactItemType.eFaxNumber.value to "Fax:",
    ContactItemType.eSMSNumber.value to "SMS:"
)
