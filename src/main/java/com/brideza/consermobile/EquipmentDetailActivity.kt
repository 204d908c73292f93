/*
 * Shows one equipment read-only: a two-column grid of labels and values built from its equipment
 * type, and a list of attached files that camera or gallery photos can extend. onCreate takes the
 * equipment and type from DataSource, creates one view per type field and tags each value view
 * with its field name. onResume then calls displayEquipment, which takes them again, refreshes
 * every tagged view from the field values and reloads the attachments. Picked images are resized
 * and uploaded one after another behind a progress overlay, and the file list is reloaded once
 * every upload has reported. When the "readOnlyActivity" extra is true, the add-file button and
 * the edit menu item are hidden.
 */
package com.brideza.consermobile

import android.animation.Animator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

/**
 * Request code passed to startActivityForResult for the edit screen; onActivityResult does not
 * branch on it.
 */
const val ACTIVITY_EDIT_EQUIPMENT = 300

class EquipmentDetailActivity : AppCompatActivity(), ImageURI, ActivityDelegate {

    /**
     * Where the camera was told to store its picture; it is read when the camera result arrives,
     * and the file at its path is then deleted.
     */
    private var cameraImageCaptureURI: Uri? = null
    /**
     * Kept so setMenuEnable can toggle the edit item during uploads; stays null until
     * onCreateOptionsMenu runs.
     */
    private var optionMenu: Menu? = null
    var readOnly = false
    var equipment:Equipment? = null
    var equipmentType:EquipmentType? = null
    /**
     * Text of the value view whose context menu was opened last; this is what the copy item puts
     * on the clipboard.
     */
    var clipboardCandidate: String = ""
    private lateinit var fileAdapter: FileRecyclerAdapter
    private lateinit var fileLinearLayoutManager: LinearLayoutManager
    /**
     * Attachments of the current equipment, newest upload first after reloadFileList; empty until
     * the first load returns.
     */
    var fileList: Array<FileEntry> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Screen width in pixels, used further down to size the file list.
        val width = Resources.getSystem().displayMetrics.widthPixels

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equipment_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load up the equipment
        val equipmentInfo = DataSource.popCurrentEquipment()
        equipment = equipmentInfo.first
        equipmentType = equipmentInfo.second

        // With nothing to show, the grid and the file list are left unbuilt; onResume then creates
        // the file list through configureFileList.
        if (null == equipment || null == equipmentType) return

        this.title = equipmentType!!.getTypeName()

        readOnly = intent.getBooleanExtra("readOnlyActivity", false)

        // Get our layout - two columns (label and value)
        val equipmentUIView = this.findViewById<GridLayout>(R.id.equipmentTable)
        equipmentUIView.columnCount = 2
        // One grid row per type field: row idx holds the label in column 0 and the value in column
        // 1.
        equipmentUIView.rowCount = equipmentType!!.getFieldCount()

        // Walk through the equipment's fields
        for(idx in 0 until equipmentType!!.getFieldCount()) {

            val codeType = equipmentType!!.getFieldCodeType(idx)
            val fieldName = equipmentType!!.getFieldName(idx)
            var fieldLabel = equipmentType!!.getFieldLabel(idx)
            val fieldValue = equipment!!.getFieldValue(fieldName)

            // Create the field label as a TextView
            if (codeType != eEquipmentFieldType.eLabel && !fieldLabel.endsWith(":")) {
                fieldLabel += ":"
            }
            val labelTV = TextView(this)
            labelTV.id = View.generateViewId()
            labelTV.textSize = 15f
            labelTV.setTextColor(Color.BLACK)
            labelTV.text = fieldLabel

            if (eEquipmentFieldType.eLabel == codeType) {
                labelTV.setTypeface(labelTV.typeface, Typeface.BOLD)
            }
            val labelLP = GridLayout.LayoutParams().apply {
                height = GridLayout.LayoutParams.WRAP_CONTENT
                this.width = GridLayout.LayoutParams.WRAP_CONTENT
                leftMargin = 20; rightMargin = 5; topMargin = 5
                columnSpec = GridLayout.spec(0)
                rowSpec    = GridLayout.spec(idx)
            }
            labelTV.layoutParams = labelLP

            findViewById<GridLayout>(R.id.equipmentTable).addView(labelTV)

            // field data - either TextView or CheckBox
            val fieldLP = GridLayout.LayoutParams().apply {
                height = GridLayout.LayoutParams.WRAP_CONTENT
                this.width = GridLayout.LayoutParams.WRAP_CONTENT
                leftMargin = 20; rightMargin = 5; topMargin = 5
                columnSpec = GridLayout.spec(1)
                rowSpec    = GridLayout.spec(idx)
            }

            // Checkboxes are display-only here; a value of exactly "1" checks the box, and
            // anything else, including an empty value, leaves it unchecked.
            if(codeType == eEquipmentFieldType.eCheckbox){

                val checkBox = CheckBox(this)
                // The field name in the tag is what displayEquipment uses to find and refill this
                // view later.
                checkBox.tag = fieldName
                checkBox.id = View.generateViewId()
                checkBox.isChecked = 0 == fieldValue.compareTo("1")
                checkBox.isClickable = false
                checkBox.layoutParams = fieldLP

                findViewById<GridLayout>(R.id.equipmentTable).addView(checkBox)
            }
            else {
                val detailTV = TextView(this)
                detailTV.tag = fieldName
                detailTV.id = View.generateViewId()
                detailTV.textSize = 15f
                detailTV.setTextColor(Color.BLACK)
                detailTV.layoutParams = fieldLP

                // Label-type fields get no value view, so their row holds only the bold heading in
                // column 0.
                if (codeType != eEquipmentFieldType.eLabel) {
                    // Catch the Date values (use class method to format the stored date)
                    if (eEquipmentFieldType.eCalendar == codeType) {
                        // Calendar values are date strings parsed by ConserDate and shown in the
                        // date format set in the preferences; an empty value leaves the view
                        // blank.
                        if (fieldValue.length > 0) {
                            val theDate /*[ConserDate]*/ = ConserDate(fieldValue)
                            val dateFormat = App.preferences.prefDateFormat
                            detailTV.text = theDate.getDateAsString(dateFormat)
                        }
                    } else {
                        detailTV.text = fieldValue
                    }

                    findViewById<GridLayout>(R.id.equipmentTable).addView(detailTV)
                    // Only value TextViews get a context menu, and that menu offers copying their
                    // text.
                    registerForContextMenu(detailTV)
                }
            }
        }

        // Finish off the file recycler view
        findViewById<Button>(R.id.addFileButton).setOnClickListener {
            addImage()
        }
        if(readOnly){
            findViewById<Button>(R.id.addFileButton).visibility = View.GONE
            findViewById<Button>(R.id.addFileButton).isEnabled = false
        }
        findViewById<RecyclerView>(R.id.equipmentRecyclerView).let {
            val viewParams = it.layoutParams
            // Leaves 20 px on each side, so on a screen 1080 px wide the list is 1040 px wide.
            viewParams.width = width-20-20 // leave a 'margin' on both sides
            it.layoutParams = viewParams
        }
        findViewById<RecyclerView>(R.id.equipmentRecyclerView).addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        configureFileList()
    }

    override fun onResume() {
        super.onResume()

        // Restore the file list
        if (!::fileAdapter.isInitialized || !::fileLinearLayoutManager.isInitialized) {
            // Reconfigure
            configureFileList()
        }

        // Reload the view data
        displayEquipment()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; main program actions
        menuInflater.inflate(R.menu.menu_equipment_detail, menu)

        // Capture the option menu
        optionMenu = menu

        // Disable if read-only
        if (readOnly) {
            // Hidden and disabled so that a read-only viewer cannot open the edit screen.
            optionMenu?.findItem(R.id.action_edit_equipment_clicked)?.isVisible = false
            optionMenu?.findItem(R.id.action_edit_equipment_clicked)?.isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_edit_equipment_clicked -> {
                // The edit screen receives the current attachments through
                // DataSource.currentEquipmentFileList, so it opens only once the file adapter
                // exists.
                if (::fileAdapter.isInitialized) {
                    DataSource.currentEquipmentFileList = fileAdapter.getItems()
                    startActivityForResult(Intent(this, EditEquipmentActivity::class.java), ACTIVITY_EDIT_EQUIPMENT)
                }
                true
            }
            else -> {
                // The result of the superclass call is ignored, and the item always counts as
                // handled.
                super.onOptionsItemSelected(item)
                true
            }
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menuInflater.inflate(R.menu.menu_service_detail_context, menu)

        // The text is captured now, while the long-pressed view is known, because
        // onContextItemSelected only receives the menu item.
        clipboardCandidate = if(v is TextView) {
            v.text.toString()
        } else {
            ""
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.context_copy){
            // The clip label is fixed; the copied text is whatever onCreateContextMenu captured,
            // an empty string for a view that is not a TextView.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Text from ConSer", clipboardCandidate)
            clipboard.setPrimaryClip(clip)
        }

        return super.onContextItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            // The gallery and camera request codes must match those passed to
            // askPermissionAndGetPhoto in addImage. Results from the edit screen are not
            // handled here, since onResume refreshes the view.
            when (requestCode) {
                // Images picked from the gallery
                ACTIVITY_OPEN_GALLERY_FOR_EQUIPMENT -> when {
                    // resultCode is already RESULT_OK at this point; a missing data intent means
                    // nothing was picked.
                    RESULT_OK == resultCode && data != null -> {
                        val uris = ArrayList<Uri>()

                        val clipData = data.clipData

                        when {
                            // A multiple selection arrives as clipData with one URI per item,
                            // while a single pick arrives as data.data instead.
                            data.clipData != null -> {

                                if (clipData != null) {
                                    for (i in 0 until clipData.itemCount) {
                                        val item = clipData.getItemAt(i)
                                        val uri = item.uri
                                        uris.add(uri)
                                    }
                                }
                            }
                            else -> {
                                data.data?.let { uris.add(it) }
                            }
                        }
                        prepareImage(uris)
                    }
                }
                // Image captured by the camera
                ACTIVITY_OPEN_CAMERA_FOR_EQUIPMENT -> cameraImageCaptureURI?.let {uri ->
                    prepareImage(arrayListOf(uri))

                    // After the URI has been handed to prepareImage, the camera file at the
                    // recorded path is removed if it exists.
                    uri.path?.let { path ->
                        File(path).also {
                            if (it.exists()) {
                                it.delete()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the destination URI for the camera picture; onActivityResult reads it when the
     * camera returns.
     */
    override fun setCameraImageCaptureURI(URI: Uri) {
        cameraImageCaptureURI = URI
    }

    /**
     * Disables the menu, fades the overlay from transparent to 0.8 opacity over the platform's
     * short animation time, and calls completionHandler only when that fade ends, so work started
     * from it runs with the overlay showing. A cancelled animation does not call it.
     */
    override fun startActivityProgress(completionHandler: () -> Unit) {
        val progressView = findViewById<FrameLayout>(R.id.equipmentDetailProgressBarHolder)
        val shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        setMenuEnable(false)

        with(progressView) {
            alpha = 0f
            visibility = View.VISIBLE

            animate()
                .alpha(0.8f)
                .setDuration(shortAnimationDuration)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) { completionHandler() }
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {}
                })
        }
    }

    /**
     * Hides the overlay at once with no animation, re-enables the menu, then calls
     * completionHandler synchronously.
     */
    override fun stopActivityProgress(completionHandler: () -> Unit) {
        val progressView = findViewById<FrameLayout>(R.id.equipmentDetailProgressBarHolder)
        setMenuEnable(true)

        progressView.visibility = View.GONE

        completionHandler()
    }

    // Internal methods
    private fun configureFileList() {

        // Arrangements for the file list
        fileLinearLayoutManager = LinearLayoutManager(this)
        // The adapter starts with whatever fileList holds at this moment; later lists reach it
        // through updateData in reloadFileList.
        fileAdapter = FileRecyclerAdapter(fileList)
        // Add reference to this activity
        fileAdapter.activityContainer = this

        // Update the view
        findViewById<RecyclerView>(R.id.equipmentRecyclerView).let {
            it.layoutManager = fileLinearLayoutManager
            it.adapter = fileAdapter
        }
    }

    /**
     * Required by ActivityDelegate; does nothing on this screen.
     */
    override fun disableNavBar() {}

    override fun enableNavBar() {}

    /**
     * Refreshes the views created in onCreate instead of rebuilding them: the equipment and type
     * are taken from DataSource again, each grid child carrying a field-name tag gets that field's
     * current value, and the attachments are reloaded.
     */
    private fun displayEquipment() {
        // Load up the equipment
        val equipmentInfo = DataSource.popCurrentEquipment()
        equipment = equipmentInfo.first
        equipmentType = equipmentInfo.second

        if (null == equipment || null == equipmentType) return

        // Which view do we need to fill - rebuild the list
        val getCodeTypeOfField: (String) -> eEquipmentFieldType = { key ->

            // Get the codeType based on the fieldName
            var codeType = eEquipmentFieldType.eLabel

            for (idx in 0 until equipmentType!!.getFieldCount()) {
                if (equipmentType!!.getFieldName(idx) == key) {
                    codeType = equipmentType!!.getFieldCodeType(idx)
                    break
                }
            }
            (codeType)
        }

        // Fill-in the view
        findViewById<GridLayout>(R.id.equipmentTable).let {
            for (idx in 0 until it.childCount) {
                it.getChildAt(idx).let { childView ->

                    if (null != childView.tag) {
                        val fieldName = childView.tag as String
                        val fieldValue = equipment!!.getFieldValue(fieldName)

                        // CheckBox is tested first because a CheckBox is also a TextView; in the
                        // other order, checkboxes would receive their value as text.
                        when(childView) {
                            is CheckBox ->childView.isChecked = 0 == fieldValue.compareTo("1")
                            is TextView -> {
                                if (getCodeTypeOfField(fieldName) == eEquipmentFieldType.eCalendar) {
                                    // Cleared first so that an emptied date does not leave the
                                    // previous text on screen.
                                    childView.text = ""
                                    if (fieldValue.isNotEmpty()) {
                                        childView.text =
                                            ConserDate(fieldValue).getDateAsString(
                                                App.preferences
                                                    .prefDateFormat
                                            )
                                    }
                                } else {
                                    childView.text = fieldValue
                                }
                            }
                        }
                    }
                }
            }
        }
        reloadFileList()
    }

    /**
     * Fetches the attachments of the current equipment and pushes them into the adapter; does
     * nothing while the equipment has no _id.
     */
    fun reloadFileList() {
        val id = equipment?._id ?: return

        DataSource.getAttachmentsFor(id) { _, data ->
            fileList = data ?: arrayOf()
            // Newest uploads first
            fileList.sortWith(nullsLast(compareBy<FileEntry> { it._uploadTime?.toEpochMilli() }))
            fileList.reverse()

            // The callback can arrive before the adapter exists; fileList is still kept, so
            // configureFileList starts from it.
            if (::fileAdapter.isInitialized) {
                fileAdapter.updateData(fileList, id)
            }
        }
    }

    /**
     * The two request codes passed here are the ones onActivityResult matches for camera and
     * gallery results.
     */
    private fun addImage() {
        // Add images as attachments to  ...
        askPermissionAndGetPhoto(
            this,
            ACTIVITY_OPEN_CAMERA_FOR_EQUIPMENT,
            ACTIVITY_OPEN_GALLERY_FOR_EQUIPMENT,
            this)
    }

    /**
     * Uploads the images one at a time behind the progress overlay and counts failures, then hides
     * the overlay and reloads the list, showing an error dialog first if any upload failed. An
     * empty list does nothing.
     */
    private fun prepareImage(uris: ArrayList<Uri>) {
        var uploadFailedCount = 0
        if (uris.isEmpty()) return

        // Loading begins
        startActivityProgress {

            // Decodes the image, corrects its rotation and resizes it, writes the upload copy into
            // the cache directory, and reports through completionHandler whether the upload
            // succeeded.
            fun prepImage(uri: Uri, completionHandler: (Boolean) -> Unit) {

                val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri))
                // Resize to 800x600 and then set resolution & quality ...
                App.context?.cacheDir?.let { cacheDir ->
                    val imageRotation = getImageRotation(uri, contentResolver)
                    val dirFile =
                        prepareImageForUpload(
                            resizeTo800x600(
                                bitmap,
                                imageRotation
                            ), cacheDir
                        )
                    val equipId = equipment?._id
                    val fileAttachment = FileUploadConfirmation()
                    fileAttachment.name = dirFile.name!!
                    fileAttachment.fileSize = dirFile.size!!
                    // Without an equipment _id the image counts as failed and no upload starts.
                    if (null == equipId) completionHandler(false)

                    equipId?.let {
                        DataSource.uploadAttachment(
                            App.context?.cacheDir!!,
                            dirFile.serverName!!,
                            equipId,
                            fileAttachment
                        ) {
                            completionHandler(it)
                        }
                    }
                }
            }

            // Index of the next image; processNextImage advances it before each upload, so the
            // next call, made from that upload's callback, picks the following image.
            var i = 0

            // Runs the uploads strictly in sequence, each one started only from the callback of
            // the one before: with three images the third begins after the second has reported,
            // and its callback reaches the else branch.
            fun processNextImage() {
                if (i < uris.size) {
                    val uri = uris[i]
                    i++
                    prepImage(uri) {
                        if (!it) {
                            uploadFailedCount += 1
                        }
                        processNextImage()
                    }
                } else {
                    stopActivityProgress {
                        when {
                            // reloadFileList runs from the dialog's handler, so after a failure
                            // the list still shows the images that did upload.
                            uploadFailedCount > 0 -> {
                                App.displayDialog(
                                    getString(R.string.title_file_upload_error),
                                    getString(R.string.message_file_upload_error),
                                    getString(R.string.cancel),
                                    null,
                                    null
                                ) {
                                    reloadFileList()
                                }
                            }
                            else -> reloadFileList()
                        }
                    }
                }
            }
            processNextImage()
        }
    }

    /**
     * Toggles the edit item and the action bar home button together; while no options menu has
     * been created, neither is changed.
     */
    private fun setMenuEnable(enabled: Boolean) {

        optionMenu?.let {
            it.findItem(R.id.action_edit_equipment_clicked).isEnabled = enabled

            supportActionBar?.setHomeButtonEnabled(enabled)
        }
    }
}
