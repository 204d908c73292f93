package com.brideza.consermobile

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.GlobalScope
import java.io.File
import java.util.Timer


/**
 * Edits the service handed over through DataSource.pushCurrentService: its start and end dates,
 * its note, memo and material (in place or in full screen), and its lists of files and worksheets.
 * Removed and added files and removed worksheets are only queued until the user saves. Started for
 * a result by the service detail; RESULT_OK means DataSource's current service holds the saved one.
 */
class EditServiceActivity : AppCompatActivity(), HTMLLoadFinished, ImageURI, DeleteFileDelegate,
    DeleteWorksheetDelegate {

    lateinit var notePlaceholder: WebView
    lateinit var memoPlaceholder: WebView
    lateinit var materialPlaceholder: WebView

    var serviceOriginalValues = Service()
    var startDate: ConserDate? = null
    var endDate: ConserDate? = null

    // The texts as the editors gave them back once loaded, and as last read by ReadEditsTimerTask
    var noteOriginalValue = ""
    var noteSavedValue = ""
    var memoOriginalValue = ""
    var memoSavedValue = ""
    var bomOriginalValue = ""
    var bomSavedValue = ""

    // Set once an editor holds its text, so the timer never reads an empty page
    var startReadingEditsForNotes = false
    var startReadingEditsForMemo = false
    var startReadingEditsForBOM = false

    // While set, the next display (or page load) takes its values from serviceOriginalValues
    var resetWidgetWithOriginalValues = true
    var resetNoteWithOriginalValues = true
    var resetMemoWithOriginalValues = true
    var resetMaterialWithOriginalValues = true

    var haveShownAttachImageClientWarning = false

    // Files and worksheets as shown: the service's lists less what is queued for deletion
    private var serviceFileList = ArrayList<FileEntry>()
    private var clientFileList = ArrayList<FileEntry>()
    private var worksheetList = ArrayList<Worksheet>()

    val serviceFileToBeAddedList = ArrayList<FileEntry>()
    val serviceFileToBeDeletedList = ArrayList<FileEntry>()
    val clientFileToBeAddedList = ArrayList<FileEntry>()
    val clientFileToBeDeletedList = ArrayList<FileEntry>()
    val worksheetToBeAddedList = ArrayList<Worksheet>()
    val worksheetToBeDeletedList = ArrayList<Worksheet>()

    // The resized pictures waiting in the cache dir for their upload
    private val tmpImageFiles = ArrayList<File>()

    private lateinit var serviceFileAdapter: FileRecyclerAdapter
    private lateinit var clientFileAdapter: FileRecyclerAdapter
    private lateinit var worksheetAdapter: WorksheetRecyclerAdapter

    private var optionMenu: Menu? = null
    private var cameraImageCaptureURI: Uri? = null
    private val readEditsTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        // An edit screen, as the full-screen editor's edit mode
        setTheme(R.style.ActivityEditTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_service)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        title = getString(R.string.edit_service_title)

        DataSource.popCurrentService().first?.let {
            serviceOriginalValues = it
        }
        // The detail hands over the lists it shows
        serviceFileList = DataSource.currentServiceFileList.toCollection(ArrayList())
        clientFileList = DataSource.currentClientFileList.toCollection(ArrayList())
        worksheetList = DataSource.currentServiceWorksheetList.toCollection(ArrayList())

        notePlaceholder = configureEditor(R.id.noteContainer, WhichHTMLView.eNote)
        memoPlaceholder = configureEditor(R.id.memoContainer, WhichHTMLView.eMemo)
        materialPlaceholder = configureEditor(R.id.materialContainer, WhichHTMLView.eMaterial)

        findViewById<Button>(R.id.startDateButton).setOnClickListener { selectDate(true) }
        findViewById<Button>(R.id.startTimeButton).setOnClickListener { selectTime(true) }
        findViewById<Button>(R.id.endDateButton).setOnClickListener { selectDate(false) }
        findViewById<Button>(R.id.endTimeButton).setOnClickListener { selectTime(false) }

        findViewById<Button>(R.id.noteFullScreenButton).setOnClickListener {
            editInFullScreen(notePlaceholder, R.string.notes_label, ACTIVITY_EDIT_NOTE_FULL_SCREEN)
        }
        findViewById<Button>(R.id.memoFullScreenButton).setOnClickListener {
            editInFullScreen(memoPlaceholder, R.string.memo_label, ACTIVITY_EDIT_MEMO_FULL_SCREEN)
        }
        findViewById<Button>(R.id.materialFullScreenButton).setOnClickListener {
            editInFullScreen(materialPlaceholder, R.string.material_required_label, ACTIVITY_EDIT_BOM_FULL_SCREEN)
        }

        worksheetAdapter = WorksheetRecyclerAdapter(worksheetList.toTypedArray())
        worksheetAdapter.clickEnabled = false
        worksheetAdapter.removeButtonVisible = true
        worksheetAdapter.parentDeleteWorksheetDelegate = this
        configureList(R.id.worksheetListView, worksheetAdapter)

        serviceFileAdapter = configureFileAdapter(serviceFileAdaptorTag, R.id.serviceFilesListView)
        clientFileAdapter = configureFileAdapter(clientFileAdaptorTag, R.id.clientFilesListView)

        findViewById<Button>(R.id.serviceFileAddButton).setOnClickListener {
            addImage(serviceFileAdaptorTag)
        }
        findViewById<Button>(R.id.clientFileAddButton).setOnClickListener(AddClientImageClickListener(this))

        displayService()

        // Keeps noteSavedValue, memoSavedValue and bomSavedValue up to date with the editors
        readEditsTimer.schedule(ReadEditsTimerTask(this), 2000, 2000)
    }

    override fun onDestroy() {
        readEditsTimer.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_service, menu)
        optionMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save_service_clicked -> {
                // The menu stays disabled until the save ends or fails
                setMenuEnable(false)
                saveChanges(false)
            }
            android.R.id.home -> cancelEditClicked()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        cancelEditClicked()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // The full-screen editor hands back the edited text
            ACTIVITY_EDIT_NOTE_FULL_SCREEN -> data?.getStringExtra("result")?.let {
                noteSavedValue = it
                updateWebView(notePlaceholder, it, NoteFullScreenResultNoOp)
            }
            ACTIVITY_EDIT_MEMO_FULL_SCREEN -> data?.getStringExtra("result")?.let {
                memoSavedValue = it
                updateWebView(memoPlaceholder, it, MemoFullScreenResultNoOp)
            }
            ACTIVITY_EDIT_BOM_FULL_SCREEN -> data?.getStringExtra("result")?.let {
                bomSavedValue = it
                updateWebView(materialPlaceholder, it, BomFullScreenResultNoOp)
            }
            ACTIVITY_OPEN_CAMERA_FOR_SERVICE, ACTIVITY_OPEN_CAMERA_FOR_CLIENT -> cameraImageCaptureURI?.let {
                prepareImage(arrayListOf(it),
                    if (requestCode == ACTIVITY_OPEN_CAMERA_FOR_CLIENT) clientFileAdaptorTag else serviceFileAdaptorTag)
            }
            ACTIVITY_OPEN_GALLERY_FOR_SERVICE, ACTIVITY_OPEN_GALLERY_FOR_CLIENT -> {
                // A multi-selection arrives in clipData, a single pick in data
                val uris = ArrayList<Uri>()
                val clipData = data?.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        uris.add(clipData.getItemAt(i).uri)
                    }
                } else {
                    data?.data?.let { uris.add(it) }
                }
                prepareImage(uris,
                    if (requestCode == ACTIVITY_OPEN_GALLERY_FOR_CLIENT) clientFileAdaptorTag else serviceFileAdaptorTag)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The rationale was shown: record it, and ask the user to tap the add button again
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA ->
                LocalStorage.getPermissions(GlobalScope, defaultPermissions, CameraPermissionCallback(this))
            PERMISSION_REQUEST_LOCAL_STORAGE ->
                LocalStorage.getPermissions(GlobalScope, defaultPermissions, StoragePermissionCallback(this))
        }
    }

    override fun loadFinishedFor(whichView: WhichHTMLView?) {
        // An editor takes the original text (then recorded as it reads back), or the last text
        // read from it when its page is loaded again
        when (whichView) {
            WhichHTMLView.eNote -> {
                if (resetNoteWithOriginalValues) {
                    updateWebView(notePlaceholder, serviceOriginalValues.note ?: "", NoteLoadAction(this))
                } else {
                    updateWebView(notePlaceholder, noteSavedValue) { }
                }
            }
            WhichHTMLView.eMemo -> {
                if (resetMemoWithOriginalValues) {
                    updateWebView(memoPlaceholder, serviceOriginalValues.memo ?: "", MemoLoadAction(this))
                } else {
                    updateWebView(memoPlaceholder, memoSavedValue) { }
                }
            }
            WhichHTMLView.eMaterial -> {
                if (resetMaterialWithOriginalValues) {
                    updateWebView(materialPlaceholder, serviceOriginalValues.BOM ?: "", BomLoadAction(this))
                } else {
                    updateWebView(materialPlaceholder, bomSavedValue) { }
                }
            }
            else -> {}
        }
    }

    fun setLoadFinishedForNotes(finished: Boolean) {
        resetNoteWithOriginalValues = !finished
        startReadingEditsForNotes = finished
    }

    fun setLoadFinishedForMemo(finished: Boolean) {
        resetMemoWithOriginalValues = !finished
        startReadingEditsForMemo = finished
    }

    fun setLoadFinishedForBOM(finished: Boolean) {
        resetMaterialWithOriginalValues = !finished
        startReadingEditsForBOM = finished
    }

    override fun setCameraImageCaptureURI(uri: Uri) {
        cameraImageCaptureURI = uri
    }

    override fun deleteFile(tag: String, position: Int) {
        // Rows show the files on the server first, then the pictures waiting to be added
        val fileList = if (tag == clientFileAdaptorTag) clientFileList else serviceFileList
        val toBeAddedList = if (tag == clientFileAdaptorTag) clientFileToBeAddedList else serviceFileToBeAddedList
        val toBeDeletedList = if (tag == clientFileAdaptorTag) clientFileToBeDeletedList else serviceFileToBeDeletedList

        if (position < fileList.size) {
            toBeDeletedList.add(fileList.removeAt(position))
        } else if (position - fileList.size < toBeAddedList.size) {
            toBeAddedList.removeAt(position - fileList.size)
        }
        displayService()
    }

    override fun deleteWorksheet(position: Int) {
        if (position < worksheetList.size) {
            worksheetToBeDeletedList.add(worksheetList.removeAt(position))
        }
        displayService()
    }

    /**
     * Shows the dates (from serviceOriginalValues when resetWidgetWithOriginalValues is set) and
     * the lists of files and worksheets.
     */
    fun displayService() {
        if (resetWidgetWithOriginalValues) {
            startDate = serviceOriginalValues.startDate
            endDate = serviceOriginalValues.endDate
            resetWidgetWithOriginalValues = false
        }
        val dateFormat = App.preferences.prefDateFormat
        findViewById<Button>(R.id.startDateButton).text = startDate?.getDateAsString(dateFormat) ?: getString(R.string.no_date)
        findViewById<Button>(R.id.startTimeButton).text = startDate?.getTimeAsString() ?: ""
        findViewById<Button>(R.id.endDateButton).text = endDate?.getDateAsString(dateFormat) ?: getString(R.string.no_date)
        findViewById<Button>(R.id.endTimeButton).text = endDate?.getTimeAsString() ?: ""

        serviceFileAdapter.updateData((serviceFileList + serviceFileToBeAddedList).toTypedArray(),
            serviceOriginalValues._id ?: "")
        clientFileAdapter.updateData((clientFileList + clientFileToBeAddedList).toTypedArray(),
            serviceOriginalValues.customerObjectID?._id ?: "")
        worksheetAdapter.updateData(worksheetList.toTypedArray())
    }

    /**
     * Returns a Service holding the changed fields (with the identity and version of the original),
     * or null when nothing changed.
     */
    fun getEdits(note: String, memo: String, bom: String): Service? {
        val edits = Service()
        var edited = false

        if (note != noteOriginalValue) {
            edits.note = note
            edited = true
        }
        if (memo != memoOriginalValue) {
            edits.memo = memo
            edited = true
        }
        if (bom != bomOriginalValue) {
            edits.BOM = bom
            edited = true
        }
        if (startDate?.toEpochMilli() != serviceOriginalValues.startDate?.toEpochMilli()) {
            edits.startDate = startDate
            edited = true
        }
        if (endDate?.toEpochMilli() != serviceOriginalValues.endDate?.toEpochMilli()) {
            edits.endDate = endDate
            edited = true
        }
        if (!edited) return null

        edits.DHTMLXStatus = "updated"
        edits._id = serviceOriginalValues._id
        edits.ID = serviceOriginalValues.ID
        edits.version = serviceOriginalValues.version
        return edits
    }

    /**
     * Saves the worksheets, the files and then the service; resolveConflict forces the service
     * over a newer version on the server.
     */
    fun saveChanges(resolveConflict: Boolean) {
        getWebViewContent(notePlaceholder, SaveChangesCallback(this, resolveConflict))
    }

    /**
     * Deletes the queued worksheets one at a time; the first failure ends the chain.
     */
    fun saveWorksheetChanges(completionHandler: (Boolean) -> Unit) {
        if (worksheetToBeDeletedList.isEmpty()) {
            completionHandler(true)
            return
        }
        DataSource.deleteWorksheet(worksheetToBeDeletedList[0]._id!!, SaveWorksheetChangesCallback { success ->
            if (success) {
                worksheetToBeDeletedList.removeAt(0)
                saveWorksheetChanges(completionHandler)
            } else {
                completionHandler(false)
            }
        })
    }

    /**
     * Deletes the queued files, then (through SaveFileChangesCallback) uploads the added ones. The
     * Int handed back counts the files deleted or uploaded.
     */
    fun saveFileChanges(completionHandler: (Boolean, Int) -> Unit) {
        saveDeletedFiles(0, SaveFileChangesCallback(this, completionHandler))
    }

    private fun saveDeletedFiles(modifiedCount: Int, completionHandler: (Boolean, Int) -> Unit) {
        // The service's files first, then the client's, one at a time from the head of the list
        val forService = serviceFileToBeDeletedList.isNotEmpty()
        val toBeDeletedList = if (forService) serviceFileToBeDeletedList else clientFileToBeDeletedList
        if (toBeDeletedList.isEmpty()) {
            completionHandler(true, modifiedCount)
            return
        }
        val objectID = if (forService) serviceOriginalValues._id else serviceOriginalValues.customerObjectID?._id

        DataSource.deleteAttachment(toBeDeletedList[0].serverName!!, objectID!!) { success, statusCode ->
            // A 404 means the file is already gone on the server
            if (success || statusCode == 404) {
                toBeDeletedList.removeAt(0)
                saveDeletedFiles(modifiedCount + 1, completionHandler)
            } else {
                completionHandler(false, modifiedCount)
            }
        }
    }

    /**
     * Uploads the added pictures, the service's first and then the client's, one at a time. An
     * uploaded picture moves to the list of files on the server.
     */
    fun saveAddedServiceFiles(modifiedCount: Int, completionHandler: (Boolean, Int) -> Unit) {
        val forService = serviceFileToBeAddedList.isNotEmpty()
        val toBeAddedList = if (forService) serviceFileToBeAddedList else clientFileToBeAddedList
        if (toBeAddedList.isEmpty()) {
            completionHandler(true, modifiedCount)
            return
        }
        val objectID = if (forService) serviceOriginalValues._id else serviceOriginalValues.customerObjectID?._id
        val fileList = if (forService) serviceFileList else clientFileList

        val confirmation = FileUploadConfirmation()
        confirmation.name = toBeAddedList[0].name!!
        confirmation.fileSize = toBeAddedList[0].size!!

        DataSource.uploadAttachment(cacheDir, toBeAddedList[0].serverName!!, objectID!!, confirmation) { success ->
            if (success) {
                fileList.add(toBeAddedList.removeAt(0))
                saveAddedServiceFiles(modifiedCount + 1, completionHandler)
            } else {
                completionHandler(false, modifiedCount)
            }
        }
    }

    fun warnUserOfFailure(errorType: SaveWarning) {
        val message = when (errorType) {
            SaveWarning.WARNING_NOTHING_WAS_SAVED -> getString(R.string.edit_service_nothing_saved)
            SaveWarning.WARNING_SOME_FILES_WERE_SAVED -> getString(R.string.edit_service_some_files_saved)
            SaveWarning.WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA -> getString(R.string.edit_service_files_saved_not_service)
        }
        App.displayDialog(getString(R.string.title_error_update_service), message, getString(R.string.ok),
            null, null, WarnUserOfFailureCallback)
    }

    /**
     * Fades the progress overlay in; refresh runs once it is shown.
     */
    fun startProgress(refresh: () -> Unit) {
        val progressView = findViewById<FrameLayout>(R.id.editServiceProgressBarHolder)
        progressView.alpha = 0f
        progressView.visibility = View.VISIBLE
        progressView.animate()
            .alpha(0.8f)
            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .setListener(ProgressAnimatorListener(refresh))
    }

    /**
     * Hides the progress overlay at once, then runs callback.
     */
    fun stopProgress(callback: () -> Unit) {
        findViewById<FrameLayout>(R.id.editServiceProgressBarHolder).visibility = View.GONE
        callback()
    }

    fun setMenuEnable(enable: Boolean) {
        optionMenu?.let {
            it.findItem(R.id.action_save_service_clicked).isEnabled = enable
            supportActionBar?.setHomeButtonEnabled(enable)
        }
    }

    fun addImage(forWho: String) {
        val isClient = (forWho == clientFileAdaptorTag)
        askPermissionAndGetPhoto(this,
            if (isClient) ACTIVITY_OPEN_CAMERA_FOR_CLIENT else ACTIVITY_OPEN_CAMERA_FOR_SERVICE,
            if (isClient) ACTIVITY_OPEN_GALLERY_FOR_CLIENT else ACTIVITY_OPEN_GALLERY_FOR_SERVICE,
            this)
    }

    fun deleteTmpImageFiles() {
        for (file in tmpImageFiles) {
            file.delete()
        }
        tmpImageFiles.clear()
    }

    private fun cancelEditClicked() {
        // The menu is enabled again if the user keeps editing
        setMenuEnable(false)
        getWebViewContent(notePlaceholder, CancelEditNoteCallback(this))
    }

    private fun configureEditor(containerID: Int, whichView: WhichHTMLView): WebView {
        val webView = TouchyWebView(this)
        webView.webViewClient = WebViewClt(this, this, whichView)
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.javaScriptEnabled = true
        findViewById<FrameLayout>(containerID).addView(webView)
        webView.loadUrl("file:///android_asset/richtexteditor.html")
        return webView
    }

    private fun configureFileAdapter(tag: String, listViewID: Int): FileRecyclerAdapter {
        val adapter = FileRecyclerAdapter(arrayOf())
        adapter.clickEnabled = false
        adapter.removeButtonVisible = true
        adapter.tag = tag
        adapter.parentDeleteFileDelegate = this
        configureList(listViewID, adapter)
        return adapter
    }

    private fun configureList(listViewID: Int, adapter: RecyclerView.Adapter<*>) {
        val listView = findViewById<RecyclerView>(listViewID)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        listView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun editInFullScreen(webView: WebView, titleID: Int, requestCode: Int) {
        getWebViewContent(webView) { text ->
            val intent = Intent(this, TextFullScreenActivity::class.java)
            intent.putExtra("title", getString(titleID))
            intent.putExtra("HTMLContent", text)
            intent.putExtra("editingMode", true)
            startActivityForResult(intent, requestCode)
        }
    }

    private fun selectDate(forStart: Boolean) {
        val date = (if (forStart) startDate else endDate) ?: ConserDate()
        DatePickerDialog(this, R.style.DialogTheme, { _, year, monthOfYear, dayOfMonth ->
            // monthOfYear is zero-based, as updateDate takes it
            date.updateDate(year, monthOfYear, dayOfMonth)
            if (forStart) startDate = date else endDate = date
            displayService()
        }, date.getYear(), date.getMonth() - 1, date.getDayOfMonth()).show()
    }

    private fun selectTime(forStart: Boolean) {
        val date = (if (forStart) startDate else endDate) ?: ConserDate()
        TimePickerDialog(this, R.style.DialogTheme, { _, hourOfDay, minute ->
            date.updateTime(hourOfDay, minute, 0)
            if (forStart) startDate = date else endDate = date
            displayService()
        }, date.getHour(), date.getMinute(), App.is24HourFormat).show()
    }

    private fun prepareImage(uris: ArrayList<Uri>, forWho: String) {
        // Each picture is resized to 800x600, turned from its EXIF and kept in the cache dir
        // until the save uploads it
        val toBeAddedList = if (forWho == clientFileAdaptorTag) clientFileToBeAddedList else serviceFileToBeAddedList
        for (uri in uris) {
            val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri))
            val fileEntry = prepareImageForUpload(resizeTo800x600(bitmap, getImageRotation(uri, contentResolver)), cacheDir)
            tmpImageFiles.add(File(cacheDir, fileEntry.serverName!!))
            toBeAddedList.add(fileEntry)
        }
        displayService()
    }


    class CameraPermissionCallback(val activity: EditServiceActivity)
        : (Permissions) -> Unit {
        override fun invoke(lclPermissions: Permissions) {
            // The flag is set before saving so the stored permissions record that the camera
            // rationale was shown.
            lclPermissions.showedCameraRational = 1
            LocalStorage.savePermissions(GlobalScope, lclPermissions,
                CameraPermissionToast(activity))
        }
    }

    class CameraPermissionToast(val activity: EditServiceActivity) : () -> Unit {
        override fun invoke() {
            // The save finishes inside GlobalScope and may call back off the main thread, so the
            // Toast is posted to the UI thread.
            activity.runOnUiThread {
                Toast.makeText(activity, activity.getString(R.string.permission_try_again),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    class StoragePermissionCallback(val activity: EditServiceActivity)
        : (Permissions) -> Unit {
        override fun invoke(lclPermissions: Permissions) {
            lclPermissions.showedStorageRational = 1
            LocalStorage.savePermissions(GlobalScope, lclPermissions,
                StoragePermissionToast(this))
        }
    }

    /**
     * This takes the StoragePermissionCallback rather than the activity, so the activity is
     * permissionCallback.activity. CameraPermissionToast takes the activity directly.
     */
    class StoragePermissionToast(val permissionCallback: StoragePermissionCallback) : () -> Unit {
        override fun invoke() {
            permissionCallback.activity.runOnUiThread {
                Toast.makeText(permissionCallback.activity, permissionCallback.activity.getString(R.string.permission_try_again),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Deletes the temporary image files and finishes the activity with an
     * Activity.RESULT_OK intent.
     */
    class FinishWithOk (val resultHandler: SaveServiceResultHandler) : () -> Unit {

        override fun invoke() {

            // resultHandler's saveCallback is the SaveChangesCallback that holds
            // the activity. setResult must come before finish() or the caller never receives the
            // result code.
            resultHandler.saveCallback.activity.deleteTmpImageFiles()
            val intent = Intent()
            resultHandler.saveCallback.activity.setResult(Activity.RESULT_OK, intent)
            resultHandler.saveCallback.activity.finish()
        }
    }

    /**
     * Deletes the temporary image files and finishes the activity with an
     * Activity.RESULT_CANCELED intent.
     */
    class FinishWithCanceled (val resultHandler: SaveServiceResultHandler) : () -> Unit {

        override fun invoke() {

            // The temporary image files are deleted on the cancel path too, so no outcome leaves
            // them behind.
            resultHandler.saveCallback.activity.deleteTmpImageFiles()
            val intent = Intent()
            resultHandler.saveCallback.activity.setResult(Activity.RESULT_CANCELED, intent)
            resultHandler.saveCallback.activity.finish()
        }
    }

    class SaveServiceResultHandler(val saveCallback: SaveChangesCallback)
        : (Boolean, Service?) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service?) {

            if (newData && updatedService != null) {
                // The current service is updated before progress stops, so the data is already in
                // place when FinishWithOk ends the activity.
                DataSource.updateCurrentServiceWithEdits(updatedService)
                saveCallback.activity.stopProgress(
                    callback = FinishWithOk(this))
            } else {

                saveCallback.activity.stopProgress(
                    callback = FinishWithCanceled(this))
            }
        }
    }





    /**
     * Handles the result of saving the service after a conflict was resolved.
     * On success the current service is updated with the edits and the activity
     * finishes with Activity.RESULT_OK; otherwise it finishes with
     * Activity.RESULT_CANCELED. The temporary image files are deleted in both cases.
     */
    class ConflictSaveResultHandler(val saveCallback: SaveChangesCallback)
        : (Boolean, Service?) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service?) {
            if (newData && updatedService != null) {
                DataSource.updateCurrentServiceWithEdits(updatedService)
                // This path does the same work as FinishWithOk, but from the SaveChangesCallback
                // that holds the activity.
                saveCallback.activity.stopProgress(
                    callback = {

                        saveCallback.activity.deleteTmpImageFiles()
                        val intent = Intent()
                        saveCallback.activity.setResult(Activity.RESULT_OK, intent)
                        saveCallback.activity.finish()
                    }
                )
            } else {

                saveCallback.activity.stopProgress(
                    callback = {

                        saveCallback.activity.deleteTmpImageFiles()
                        val intent = Intent()
                        saveCallback.activity.setResult(Activity.RESULT_CANCELED, intent)
                        saveCallback.activity.finish()
                    })
            }
        }
    }

    /**
     * Re-displays the service, reloads the note, material and memo placeholders
     * and enables the menu again.
     */
    class ReloadAfterSave(val reloadHandler: ServiceReloadHandler) : () -> Unit {
        override fun invoke() {
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.displayService()
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.notePlaceholder.reload()
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.materialPlaceholder.reload()
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.memoPlaceholder.reload()
            // The menu is enabled only after the screen and placeholders are refreshed.
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.setMenuEnable(true)
        }
    }

    /**
     * This routine will just warn the user that nothing was saved.
     */
    class WarnNothingSaved(val reloadHandler: ServiceReloadHandler) : () -> Unit {
        override fun invoke() {
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.warnUserOfFailure(SaveWarning.WARNING_NOTHING_WAS_SAVED)
            // The menu is enabled again even when the reload fails, so it never stays disabled.
            reloadHandler.serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.setMenuEnable(true)
        }
    }

    /**
     * Once the reloaded service is received, it becomes the new original values and
     * the widgets, notes, materials and memos are flagged to be reset from it before
     * the screen is redisplayed. If nothing was received, the user is warned.
     */
    class ServiceReloadHandler(val serviceLoader: LoadOriginalService)
        : (Boolean, Service?) -> Unit {
        override fun invoke(newData: Boolean, updatedService: Service?) {
            if (newData && updatedService != null) {
                // The new original values and all four reset flags are set before stopProgress, so
                // ReloadAfterSave redisplays from the reloaded service.
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.serviceOriginalValues = updatedService
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.resetWidgetWithOriginalValues = true
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.resetNoteWithOriginalValues = true
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.resetMaterialWithOriginalValues = true
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.resetMemoWithOriginalValues = true
                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.stopProgress(
                    callback = ReloadAfterSave(this))
            } else {

                serviceLoader.dialogHandler.conflictDialog.saveCallback.activity.stopProgress(
                    callback = WarnNothingSaved(this))
            }
        }
    }

    /**
     * This class will load the service fresh from the Server by the id of the original
     * values, and hand the result to ServiceReloadHandler.
     */
    class LoadOriginalService(val dialogHandler: ConflictDialogHandler)
        : () -> Unit {
        override fun invoke() {
            // This throws if the original values have no _id.
            DataSource.getServiceByID(dialogHandler.conflictDialog.saveCallback.activity.serviceOriginalValues._id!!,
                ServiceReloadHandler(this))
        }
    }

    /**
     * Routes the user's choice in the conflict dialog.
     *
     * If user wants to Save, the save is started again with conflict resolution.
     *
     * Otherwise progress is started and the service is reloaded from the server.
     */
    class ConflictDialogHandler(val conflictDialog: ShowConflictDialog)
        : (DialogButton) -> Unit {
        override fun invoke(button: DialogButton) {
            if (button == DialogButton.Positive) {
                // Save retries the whole save with resolveConflict set, instead of reloading.
                conflictDialog.saveCallback.activity.saveChanges(resolveConflict = true)
            } else {
                // Any other button, including cancel, throws away the edits and reloads the
                // service from the server.
                conflictDialog.saveCallback.activity.startProgress(
                    refresh = LoadOriginalService(this))
            }
        }
    }

    /**
     * For an HTTP 409 this class will show the conflict resolution dialog. For any other
     * failure the user is warned that nothing, or only the files, were saved, and the
     * menu is enabled again.
     * The 'httpCode' is checked to determine the type of failure.
     */
    class ShowConflictDialog(val saveCallback: SaveChangesCallback, private val httpCode: Int)
        : () -> Unit {
        override fun invoke() {
            // 409 is the HTTP Conflict status. Every other code, including success codes, takes
            // the warning branch.
            if (httpCode == 409) {
                App.displayDialog(saveCallback.activity.getString(R.string.title_resolve_conflict),
                    saveCallback.activity.getString(R.string.question_resolve_conflict),
                    saveCallback.activity.getString(R.string.button_save),
                    saveCallback.activity.getString(R.string.cancel), null, ConflictDialogHandler(this))
            } else {
                //... other errors
                var warningCode = SaveWarning.WARNING_NOTHING_WAS_SAVED
                // A positive modifiedCount picks the files-saved warning. Zero or a negative count
                // keeps the nothing-saved warning.
                if (saveCallback.modifiedCount > 0) warningCode = SaveWarning.WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA

                saveCallback.activity.warnUserOfFailure(warningCode)
                saveCallback.activity.setMenuEnable(true)
            }
        }
    }
}

/**
 * These two tags must differ so service files and client files stay apart.
 */
const val serviceFileAdaptorTag = "service"

const val clientFileAdaptorTag = "client"

/**
 * Each original_ key differs from its current-content key, so unedited and edited values never
 * overwrite each other.
 */
private const val MEMO_ORIGINAL_CONTENT = "original_memo"

private const val BOM_ORIGINAL_CONTENT = "original_bom"

private const val NOTE_ORIGINAL_CONTENT = "original_note"

/**
 * Used as identifier for an intent that need to edit service note in a full screen
 */
const val ACTIVITY_EDIT_NOTE_FULL_SCREEN = 200

private const val MEMO_CONTENT = "memo"

private const val SERVICE_ID_CONTENT = "ID"

private const val SERVICE_OBJECT_ID_CONTENT = "_id"

private const val SERVICE_ACTION = "service_action"

/**
 * Used as identifier for an intent that need to edit service memo in a full screen
 */
const val ACTIVITY_EDIT_MEMO_FULL_SCREEN = 201

private const val BOM_CONTENT = "bom"

private const val START_DATE = "start_date"

private const val END_DATE = "end_date"

private const val SERVICE_LOCATION = "service_location"

/**
 * Used as identifier for an intent that need to edit service BOM in a full screen
 */
const val ACTIVITY_EDIT_BOM_FULL_SCREEN = 202

const val PHOTO_APP_SAVE_IMAGE = true
