package com.brideza.consermobile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Top-level public constant, visible to every file, not only this activity.
 */
const val fontSize: Int = 15

/**
 * Edits one equipment record and its attached files. The form is built from the equipmentType
 * field list, with one GridLayout row per field. File additions and removals are only queued until
 * the user saves.
 */
class EditEquipmentActivity:
    AppCompatActivity(),
    DeleteFileDelegate,
    ImageURI {

    private var optionMenu: Menu? = null
    private var equipment: Equipment? = null
    internal var equipmentType: EquipmentType? = null

    private var badFieldColor = Color.RED
    private val goodFieldColor = Color.GRAY

    private val cameraImageCaptureURI: Uri? get() = _cameraImageCaptureURI
    private var _cameraImageCaptureURI: Uri? = null

    private var fileListOriginalValues = emptyArray<FileEntry>()
    private var fileList = arrayListOf<FileEntry>()
    private var filesToBeAddedList = arrayListOf<FileEntry>()
    private var filesToBeDeletedList = arrayListOf<FileEntry>()

    internal lateinit var fileLinearLayoutManager   : LinearLayoutManager
    internal lateinit var fileAdapter               : FileRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        // Read from system resources, so this is the full display width, not the window width. It
        // sets the file list width below.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_equipment)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)

        DataSource.popCurrentEquipment().let {

            equipment = it.first
            equipmentType = it.second

            // Returning here skips configureFileList. onResume checks whether the adapter is
            // initialized and configures the list itself.
            if (equipment == null || equipmentType == null) {
                return
            }

            title = equipmentType?.getTypeName()

            fileListOriginalValues = DataSource.currentEquipmentFileList
            // A mutable copy, so removing entries from fileList never changes
            // fileListOriginalValues.
            fileList = fileListOriginalValues.toCollection(ArrayList())

            // N rows with 2 column
            findViewById<GridLayout>(R.id.editEquipmentTable).columnCount = 2
            // Row c holds field c: its label in column 0 and its control in column 1.
            findViewById<GridLayout>(R.id.editEquipmentTable).rowCount = equipmentType!!.getFieldCount()

            badFieldColor = ContextCompat.getColor(this@EditEquipmentActivity, R.color.badFieldColor)

            for (c in 0 until equipmentType!!.getFieldCount()) {

                val fieldType = equipmentType!!.getFieldCodeType(c)
                val fieldName = equipmentType!!.getFieldName(c)
                var fieldLabel = equipmentType!!.getFieldLabel(c)
                var fieldValue = equipment!!.getFieldValue(fieldName)

                // If this is not a label, we append a ':'
                if (fieldType != eEquipmentFieldType.eLabel && !fieldLabel.endsWith(":")) {
                    fieldLabel += ":"
                }

                // onSaveInstanceState stores only the fields that differ from the model. Any field
                // missing from the bundle falls back to the model value through the elvis.
                if (savedInstanceState != null) {
                    // After a rotation or a reload
                    // Get the field value saved in onSaveInstanceState
                    fieldValue = savedInstanceState.getString(fieldName) ?: fieldValue
                }

                TextView(this).also {

                    it.id = View.generateViewId()
                    it.textSize = 15f
                    it.setTextColor(Color.BLACK)
                    it.text = fieldLabel

                    if (fieldType === eEquipmentFieldType.eLabel) {
                        // Bold
                        it.setTypeface(it.typeface, Typeface.BOLD)
                    }

                    val layoutParams = GridLayout.LayoutParams().also { params ->

                        params.apply {

                            height = GridLayout.LayoutParams.WRAP_CONTENT
                            width = GridLayout.LayoutParams.WRAP_CONTENT
                            leftMargin = 20
                            rightMargin = 5
                            topMargin = 5

                            columnSpec = GridLayout.spec(0)
                            rowSpec = GridLayout.spec(c)
                        }
                    }

                    it.layoutParams = layoutParams

                    findViewById<GridLayout>(R.id.editEquipmentTable).addView(it)
                }

                // Date buttons get a taller row
                val heightInPx = when {
                    // Only for dates : three times the text height
                    fieldType === eEquipmentFieldType.eCalendar ->
                            15f.spToPx(this@EditEquipmentActivity) * 3

                    else -> GridLayout.LayoutParams.WRAP_CONTENT
                }

                val layoutParams = GridLayout.LayoutParams().also {

                    it.apply {

                        height = heightInPx
                        width = GridLayout.LayoutParams.WRAP_CONTENT
                        leftMargin = 20
                        rightMargin = 5
                        topMargin = 5

                        columnSpec = GridLayout.spec(1)
                        rowSpec = GridLayout.spec(c)
                    }
                }

                when {
                    fieldType === eEquipmentFieldType.eCheckbox -> {

                        CheckBox(this).also {

                            // The tag is the field index c. getEdits, getFirstEditError and
                            // textFieldDidEndEditing all map a view back to its field through it.
                            // Label TextViews have no tag, so getEdits skips them.
                            it.tag = c
                            it.id = View.generateViewId()
                            // Checked only when the stored value is exactly "1". Any other value,
                            // including empty, shows unchecked.
                            it.isChecked = (fieldValue.compareTo("1") == 0)
                            it.isClickable = true
                            it.layoutParams = layoutParams

                            findViewById<GridLayout>(R.id.editEquipmentTable).addView(it)
                        }
                    }

                    fieldType === eEquipmentFieldType.eCalendar -> {

                        Button(this).also { dateButton ->

                            dateButton.tag = c
                            dateButton.id = View.generateViewId()
                            dateButton.setTextColor(Color.BLACK)
                            // No background (back is transparent)
                            dateButton.setBackgroundColor(Color.TRANSPARENT)

                            // The button's current text is the preset. selectDate parses it with
                            // the preferred date format, so the text must stay in that format.
                            dateButton.setOnClickListener { _: View ->
                                selectDate(
                                    dateButton.id,
                                    (dateButton.text).toString()
                                )
                            }

                            dateButton.layoutParams = layoutParams

                            if (fieldValue.isNotEmpty()) {

                                // The stored value is parsed as-is, then displayed in the
                                // preferred format. getEdits compares against this same rendering.
                                dateButton.text = ConserDate(fieldValue)
                                        .getDateAsString(App.preferences.prefDateFormat)

                            } else {
                                dateButton.text = getString(R.string.no_date)
                            }

                            findViewById<GridLayout>(R.id.editEquipmentTable).addView(dateButton)
                        }
                    }

                    fieldType === eEquipmentFieldType.eNumeric || fieldType === eEquipmentFieldType.eInput -> {

                        EditText(this).also { editText ->

                            editText.tag = c
                            editText.id = View.generateViewId()
                            editText.textSize = 15f
                            editText.minWidth = 100
                            editText.setTextColor(Color.BLACK)
                            // Get the line (background) of the ViewText and tint it to GRAY
                            editText.background.setTint(goodFieldColor)
                            editText.layoutParams = layoutParams

                            if (fieldValue.isNotEmpty()) {
                                // The text is set before the watcher is attached, so the initial
                                // value is not validated. The field stays grey until the first
                                // edit.
                                editText.setText(fieldValue)
                            }

                            // Validation re-tints the field after every change, but only tints it.
                            // The decimal-count rule is checked only at save time, in
                            // getFirstEditError.
                            editText.addTextChangedListener(object : TextWatcher {

                                override fun afterTextChanged(s: Editable) {

                                    // If it was OK before it is perhaps not anymore
                                    // If it was not OK before it is perhaps OK now
                                    textFieldDidEndEditing(editText)
                                }

                                override fun beforeTextChanged(
                                    s: CharSequence,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                }

                                override fun onTextChanged(
                                    s: CharSequence,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {
                                }
                            })

                            findViewById<GridLayout>(R.id.editEquipmentTable).addView(editText)
                        }
                    }
                }          
            }

            findViewById<Button>(R.id.editEquipmentAddFileButton).setOnClickListener {
                addImage()
            }

            findViewById<RecyclerView>(R.id.editEquipmentRecyclerView).also {

                val params = it.layoutParams
                // Leaves a 20px margin on each side of the file list.
                params.width = screenWidth - 20 - 20
                it.layoutParams = params
            }

            // Show a line between rows
            findViewById<RecyclerView>(R.id.editEquipmentRecyclerView)
                    .addItemDecoration(DividerItemDecoration(this, RecyclerView.VERTICAL))

            configureFileList()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_equipment, menu)
        optionMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_save_equipment_clicked -> {

                // This is the save button in the Menu

                // During all network operations
                // The Menu Buttons are set to Disable by setMenuEnable(false)
                // Set Menu button to enable is done in callbacks passed

                if (filesToBeDeletedList.isNotEmpty()) {

                    // We should ask the user if he really wants to delete the file(s)

                    App.displayDialog(
                        getString(R.string.title_delete_equipment_files),
                        getString(R.string.question_confirm_equipment_changes),
                        getString(R.string._continue),
                        getString(R.string.cancel), null
                    ) { button: DialogButton ->

                        if (button == DialogButton.Positive) {

                            // The menu stays disabled while saving. It is re-enabled by the
                            // invalid-input dialog or by the save callbacks.
                            setMenuEnable(false)
                            saveEditClicked()
                        }
                    }
                } else {

                    // Deactivate save button
                    setMenuEnable(false)
                    saveEditClicked()
                }

                return true
            }

            android.R.id.home -> {

                // This is the button that represents '<-'

                // Deactivate the back buttons
                setMenuEnable(false)
                cancelEditClicked()
                return true
            }

            else -> {
                // Returns true whatever the superclass reports.
                super.onOptionsItemSelected(item)
                return true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // getEdits holds only the changed fields, so only edited values are written to the bundle.
        val equipmentWithEdits = getEdits()

        if (equipmentWithEdits != null) {

            val fieldCount = equipmentWithEdits.getFieldCount()
            val customFields = equipmentWithEdits.customFieldsListValue

            if (customFields != null) {

                // Save the values we want to keep...

                for (c in 0 until fieldCount) {

                    val controlName = customFields[c].controlName
                    var controlValue: String? = ""

                    if (controlName != null) {

                        controlValue = customFields[c]._controlValue

                        if (controlValue != null) {
                            outState.putString(controlName, controlValue)
                        }
                    }
                }
            }
        }
    }

    override fun onNavigateUp(): Boolean {

        // Deactivate the back buttons
        setMenuEnable(false)
        cancelEditClicked()
        return true
    }

    override fun onBackPressed() {

        // Deactivate the back buttons
        setMenuEnable(false)
        cancelEditClicked()
    }

    override fun onResume() {

        super.onResume()

        // Covers the case where onCreate returned early and never configured the adapter.
        if (!(::fileAdapter.isInitialized && ::fileLinearLayoutManager.isInitialized)) {
            configureFileList()
        }

        reloadFileList()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {

        // If the user didn't cancel
        if (resultCode == Activity.RESULT_OK) {

            // These request codes must match the ones passed to askPermissionAndGetPhoto in
            // addImage.
            when (requestCode) {

                // Documents picked by the user
                ACTIVITY_OPEN_GALLERY_FOR_EQUIPMENT -> {

                    if (resultCode == Activity.RESULT_OK && intent != null) {

                        // Collect all selected image URIs
                        val activitiesURIList = arrayListOf<Uri>()

                        // clipData is present when several items were picked. Otherwise the single
                        // item comes in data.
                        if (intent.clipData != null) {
                            intent.clipData?.let {

                                // The user selected multiple images
                                val count = it.itemCount
                                for (c in 0 until count) {
                                    val imageUri = it.getItemAt(c).uri
                                    activitiesURIList.add(imageUri)
                                }
                            }

                        } else {

                            // The user selected a single image
                            intent.data?.let {
                                activitiesURIList.add(it)
                            }
                        }

                        // Add the images to the files to be uploaded
                        prepareImage(activitiesURIList)
                    }
                }

                // Photo taken with the camera
                ACTIVITY_OPEN_CAMERA_FOR_EQUIPMENT -> {

                    // Copied to a local so it can be smart-cast; the property has a custom getter.
                    val cameraImageCaptureURI = cameraImageCaptureURI

                    if (cameraImageCaptureURI != null) {

                        // prepareImage decodes and writes a copy into the cache directory before
                        // the temporary camera file is deleted below. This order is required.
                        prepareImage(arrayListOf(cameraImageCaptureURI))

                        // uri.path is treated as a file path. The exists check means nothing is
                        // deleted when the path does not name a file.
                        cameraImageCaptureURI.path?.let {

                            // Delete temp camera file
                            val file = File(it)

                            if (file.exists()) {
                                file.delete()
                            }
                        }
                    }
                }
            }
        }

        // The superclass receives every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun deleteFile(tag: String, position: Int) {

        // tag is not needed

        // filesToBeAddedList.count = 0...n
        // fileList.count           = 0...n

        val wasInDeleteList = position < fileList.size

        if (wasInDeleteList) {

            // If this file existed in the model
            // It is put in filesToBeDeletedList

            val item = fileList[position]

            // The file is only queued here, with no server call. saveDeletedFiles removes it on
            // the server after the save-time confirmation.
            filesToBeDeletedList.add(item)

            fileList.removeAt(position)

            reloadFileList()

        } else {

            // If I removed an item from filesToBeAddedList, I do not need to let the server know about it

            // The following is 0...n
            val index = position - fileList.size

            if ((index >= 0) && (index < filesToBeAddedList.size)) {

                App.displayDialog(
                    getString(R.string.title_delete_file),
                    getString(R.string.question_delete_file),
                    getString(R.string._continue),
                    getString(R.string.cancel), null
                ) { button: DialogButton ->

                    if (button == DialogButton.Positive) {
                        // Runs only on Positive. A file that was never uploaded needs no server
                        // call, so it is simply dropped.
                        filesToBeAddedList.removeAt(index)
                        reloadFileList()
                    }
                }
            }
        }

    }

    override fun setCameraImageCaptureURI(URI: Uri) {
        _cameraImageCaptureURI = URI
    }

    private fun configureFileList() {

        fileLinearLayoutManager = LinearLayoutManager(this@EditEquipmentActivity)

        // The adapter gets a snapshot array. Later changes reach it only through updateData in
        // reloadFileList.
        fileAdapter = FileRecyclerAdapter(fileList.toTypedArray())

        fileAdapter.clickEnabled = false
        // Remove buttons report back through deleteFile, because this activity is registered as
        // the delegate below.
        fileAdapter.removeButtonVisible = true

        //===Connect fileAdapter and thisController
        //===(via ParentDeleteFileDelegate/DeleteFileDelegate)

        fileAdapter.tag = "patate"
        fileAdapter.parentDeleteFileDelegate = this@EditEquipmentActivity

        findViewById<RecyclerView>(R.id.editEquipmentRecyclerView)
                .layoutManager = fileLinearLayoutManager
        findViewById<RecyclerView>(R.id.editEquipmentRecyclerView).adapter = fileAdapter
    }

    internal fun setMenuEnable(enable: Boolean) {

        // Copied to a local for the smart cast. Before onCreateOptionsMenu runs, this does
        // nothing, not even the home button.
        val optionMenu = optionMenu

        // If the menu exists
        if (optionMenu != null) {

            // Get buttons
            optionMenu.findItem(R.id.action_save_equipment_clicked).isEnabled = enable
            supportActionBar?.setHomeButtonEnabled(enable)
        }
    }

    private fun addImage() {

        // Camera request code first, document pick request code second
        askPermissionAndGetPhoto(
            this@EditEquipmentActivity,
            ACTIVITY_OPEN_CAMERA_FOR_EQUIPMENT,
            ACTIVITY_OPEN_GALLERY_FOR_EQUIPMENT,
            this)
    }

    private fun prepareImage(uris: ArrayList<Uri>) {

        if (uris.isEmpty()) {
            //No image : leave!
            return
        }

        // Resize images before upload

        for (uri in uris) {

            // Each image is decoded, resized to 800x600 with its rotation applied, then written to
            // the cache directory as an upload entry.
            val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri))

            // If the context or cache directory is missing, the remaining URIs are skipped.
            // Entries already added in this loop stay queued.
            val context = App.context ?: return

            val cacheDir = context.cacheDir ?: return

            // Resize and apply the image rotation
            val imageWithResize = resizeTo800x600(bitmap, getImageRotation(uri, contentResolver))

            val newFile = prepareImageForUpload(imageWithResize, cacheDir)

            filesToBeAddedList.add(newFile)
        }
    }

    private fun reloadFileList() {

        // The RecyclerView will be the concatenation of
        // fileList and filesToBeAddedList (the order deleteFile reads positions in)

        val localFiles = fileList + filesToBeAddedList

        // The adapter may not be configured yet
        if (::fileAdapter.isInitialized) {
            fileAdapter.updateData(localFiles.toTypedArray(), "")
        }
    }

    /**
     * The handler is given to ProgressAnimatorListener rather than called here, so the save work
     * starts from the fade-in animation of the overlay.
     */
    private fun startProgress(completionHandler: () -> Unit) {

        val progView = findViewById<FrameLayout>(R.id.editEquipmentProgressBarHolder)

        // Get the short time animation from the SDK
        val shortAnimTime = progView.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        // Start animating from 100% transparent
        progView.alpha = 0f
        // But start by making progress visible
        progView.visibility = View.VISIBLE

        // Animate the progress view to (80%) opacity
        progView.animate()
                .alpha(0.8f) //Progress should be visible
                .setDuration(shortAnimTime)
                .setListener(ProgressAnimatorListener { completionHandler() } )
    }

    /**
     * Hides at once with no animation, then calls the handler synchronously.
     */
    internal fun stopProgress(completionHandler: () -> Unit) {

        val progView = findViewById<FrameLayout>(R.id.editEquipmentProgressBarHolder)

        // Hide the progress overlay
        progView.visibility = View.GONE

        completionHandler()
    }

    private fun selectDate(buttonID: Int, date: String) {

        // DatePicker months are zero-based and ConserDate months one-based. March arrives as
        // monthOfYear 2 and becomes ConserDate month 3. The -1 in the dialog constructor is the
        // reverse step.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->

            // The user has selected a date, we show it on the button...
            // We will write to the model later.

            val asString = ConserDate(year, monthOfYear + 1, dayOfMonth)
                    .getDateAsString(App.preferences.prefDateFormat)

            // Only the button text changes. getEdits reads this text back at save time.
            findViewById<Button>(buttonID).text = asString
        }

        // The date string is in the preferred date format
        val datePresetDate = ConserDate(date, App.preferences.prefDateFormat)

        val datePickerDialog = DatePickerDialog(this, R.style.DialogTheme,
                dateSetListener, datePresetDate.getYear(), datePresetDate.getMonth() - 1, datePresetDate.getDayOfMonth())

        datePickerDialog.show()
    }

    /**
     * Commas may separate digit groups of any length. The exponent is allowed only after a decimal
     * part: "1.0e5" matches, "1e5" does not. A leading "+" or a bare ".5" is rejected.
     */
    private fun isValidNumericValue(text: String): Boolean {

        // Examples
        // "-654,8545"
        // 123
        // 123.4
        // 1,234.567893e23

        // ^-?\d+(,\d+)*(\.\d+(e\d+)?)?$

        // If valid == false -> Red Highlighting on user input
        val valid = (Regex("^-?\\d+(,\\d+)*(\\.\\d+(e\\d+)?)?$")).matches(text)

        return (text.isNotEmpty()) && valid
    }

    private fun getNumberDecimal(userData: UserDataInCustomFields?) : Int {
        // -1 means the field has no decimal rule.
        return userData?.numberDecimal ?: -1
    }

    /**
     * Examples: ("12.345", 2) gives "12.34"; ("12.345", 0) gives "12"; ("12", 2) stays "12". A
     * value that comes back changed has too many decimals.
     */
    private fun applyDecimalLimits(text: String, nbDecimal: Int) : String {

        var result : String = text

        // No decimal rule default value is -1
        if (nbDecimal > -1) {

            // Obtain decimal part
            val tokens = text.split(".")

            if (tokens.isNotEmpty()) {

                val intPart = tokens[0]
                val decPart: String

                if (nbDecimal > 0 && tokens.size > 1) {

                    decPart = tokens[1]
                    // Cut
                    val shortened = decPart.substring(startIndex = 0, endIndex = minOf(nbDecimal, decPart.length))

                    result = intPart + "." + shortened

                } else {

                    // User selected no decimals
                    result = intPart
                }
            }
        }

        return result
    }

    /**
     * The required check runs last. It overrides the grey tint set by the type check, so an empty
     * required field is always red.
     */
    private fun textFieldDidEndEditing(editText: EditText) {

        // Called after EVERY character change

        // We correct (or not) his input's field background ( 'setTint()' )

        val tag      = editText.tag as Int
        val type     = equipmentType!!.getFieldCodeType(tag)
        val required = equipmentType!!.getFieldRequired(tag)
        val value    = editText.text.toString().trim()

        if (type == eEquipmentFieldType.eNumeric) {

            // Empty fields are allowed if the field is not required
            if (value.isNotEmpty() && !isValidNumericValue(value)) {

                editText.background.setTint(badFieldColor)

            } else {

                editText.background.setTint(goodFieldColor)
            }

        } else {

            // This is not an eNumeric value
            val fieldMaxLenght = equipmentType!!.getFieldMaxLenght(tag)

            if (fieldMaxLenght > 0 && value.length > fieldMaxLenght) {
                editText.background.setTint(badFieldColor)
            } else {
                editText.background.setTint(goodFieldColor)
            }
        }

        // The field was 'required' but empty at this point
        if (required && value.isEmpty()) {
            editText.background.setTint(badFieldColor)
        }
    }

    /**
     * Merges the edits into this.equipment in place. The original record is returned even when
     * nothing changed.
     */
    internal fun getEquipmentWithEdits() : Equipment? {

        val record: Equipment? = this.equipment

        // Get fields to be saved
        val equipmentWithEdits: Equipment? = getEdits()

        if (equipmentWithEdits != null && record != null) {
            record.updateFields(equipmentWithEdits)
        }

        return record
    }

    /**
     * Only EditText children are checked. Controls were added in row order, so the first error
     * found belongs to the earliest field.
     */
    private fun getFirstEditError() : String? {

        // Look at all EditText in EditEquipmentActivity with 'GridLayout'
        // And detect the first error
        // Returning null means no error

        // We have to get every EditText in the GridLayout
        for (c in 0 until findViewById<GridLayout>(R.id.editEquipmentTable).childCount) {

            val view = findViewById<GridLayout>(R.id.editEquipmentTable).getChildAt(c)

            if (view is EditText) {

                // Smart cast from 'is EditText'
                val editText = view

                val tag                   = editText.tag as Int
                val type                  = equipmentType!!.getFieldCodeType(tag)
                val fieldLabel            = equipmentType!!.getFieldLabel(tag)
                val fieldRequired         = equipmentType!!.getFieldRequired(tag)
                val fieldUserData         = equipmentType!!.getFieldUserData(tag)
                val value                 = editText.text.toString().trim()
                var errorInfo : String? = null

                if (type == eEquipmentFieldType.eNumeric) {

                    // Empty fields are allowed if the field is not required
                    if (value.isNotEmpty() && !isValidNumericValue(value)) {

                        // Something like "A number is expected:" ...
                        errorInfo = "\"" + fieldLabel + "\" " + getString(R.string.not_a_valid_number)
                        editText.background.setTint(badFieldColor)
                    }

                    // Validate decimal part if exists
                    else if (value != applyDecimalLimits(value, getNumberDecimal(fieldUserData))) {

                        // Something like "This field " + fieldName + " has too many decimals"
                        errorInfo = getString(
                            R.string.too_many_decunak,
                            getNumberDecimal(fieldUserData),
                            fieldLabel
                        )

                        editText.background.setTint(badFieldColor)
                    }

                } else {

                    // This is not an eNumeric value
                    val fieldMaxLenght = equipmentType!!.getFieldMaxLenght(tag)

                    if (fieldMaxLenght > 0 && value.length > fieldMaxLenght) {
                        // Something like maxLenght characters at most for fieldName
                        errorInfo = getString(R.string.string_to_long,
                                              fieldMaxLenght, fieldLabel, value.length)
                        editText.background.setTint(badFieldColor)
                    }
                }

                // The field was 'required' but empty at this point
                if (fieldRequired && value.isEmpty()) {
                    // Something like fieldName:"required"
                    errorInfo = getString(R.string.field_string_required, fieldLabel)
                    editText.background.setTint(badFieldColor)
                }

                if (errorInfo != null) {
                    return errorInfo
                }
            }
        }

        return null
    }

    /**
     * Returns null when no control differs from the model. Otherwise it returns a new Equipment
     * holding only the changed fields, plus the identity fields.
     */
    private fun getEdits() : Equipment? {

        var equipmentWithEdits: Equipment? = null

        // Creates the holder of the modified fields
        val getEmpty = {
            val empty = Equipment.getEmpty()
            equipmentWithEdits = empty
            empty
        }

        // Returns the holder, creating it on first use
        val editsAccessor = {
            equipmentWithEdits ?: getEmpty()
        }

        for (c in 0 until findViewById<GridLayout>(R.id.editEquipmentTable).childCount) {

            val view = findViewById<GridLayout>(R.id.editEquipmentTable).getChildAt(c)

            // Skips the untagged label TextViews.
            if (view.tag == null) {
                continue
            }

            // This is the position of fieldName & fieldValue in equipmentType
            val tag = view.tag as Int

            val fieldName    = equipmentType!!.getFieldName(tag)
            val fieldValue   = equipment!!.getFieldValue(fieldName)
            val orig_fieldType = equipment!!.getFieldType(fieldName)

            // CheckBox extends Button, so the CheckBox branch must stay ahead of the Button
            // branch.
            when (view) {

                is CheckBox -> {

                    val checkbox = view

                    // Only a flip from a stored "0" or "1" is recorded as a change.
                    val isCheckedNew     =  checkbox.isChecked && (fieldValue == "0")
                    val isUnCheckedNew   = !checkbox.isChecked && (fieldValue == "1")

                    if (isCheckedNew || isUnCheckedNew) {

                        val value = if (checkbox.isChecked) "1" else "0"

                        editsAccessor().setFieldValue(fieldName, value)
                        editsAccessor().setFieldType(fieldName, orig_fieldType)
                    }
                }

                is Button -> {

                    val button = view
                    val btnText = button.text.toString()

                    // An empty or unset date is ignored
                    if (btnText.isNotEmpty() && btnText != getString(R.string.no_date)) {

                        // Value in the DATABASE Model
                        val valueInOriginalModel: String = if (fieldValue.isNotEmpty()) {
                                ConserDate(fieldValue).getDateAsString(App.preferences.prefDateFormat)
                            } else {
                                ""
                            }

                        // Both sides use the preferred format, so an untouched date compares
                        // equal. The changed date is stored as ISO 8601.
                        val hasBeenModified = !btnText.equals(valueInOriginalModel, ignoreCase = true)

                        if (hasBeenModified) {

                            val someDate = getJSONDateFromDate(btnText, App.preferences.prefDateFormat)
                            val ISODate  = someDate.getISO8601String()

                            // Modify the model now
                            editsAccessor().setFieldValue(fieldName, ISODate)
                            editsAccessor().setFieldType(fieldName, orig_fieldType)
                        }
                    }
                }

                is EditText -> {

                    // fieldValue's value is the value of the field now in the DataBase

                    val editText = view

                    val valueInOriginalModel = fieldValue

                    val valueNew = editText.text.toString()

                    // If the value has changed
                    if (valueNew != valueInOriginalModel) {

                        // Modify the model now
                        editsAccessor().setFieldValue(fieldName, editText.text.toString())
                        editsAccessor().setFieldType(fieldName, orig_fieldType)
                    }
                }
            }
        }

        // It is possible that the form has not been modified at all.
        // Hence nothing will be saved for the part about the equipment
        // in the save function (still other operations)

        val ref = equipmentWithEdits

        // Identity and version fields are copied so the holder can be saved as this equipment.
        if (ref != null) {

            ref?._id = equipment?._id

            ref?.ID = equipment?.ID

            ref?.version = equipment?.version

            ref?.equipmentTypeID = equipment?.equipmentTypeID
        }

        return equipmentWithEdits
    }

    private fun saveEditClicked() {

        val firstError = getFirstEditError()

        // First check for invalid data
        // i.e. values that the user can still currently see in red
        if (firstError != null) {

            App.displayDialog(
                getString(R.string.title_invalid_input),
                firstError,
                null,
                getString(R.string.cancel), null
            ) {
                // Reactivate the save button
                setMenuEnable(true)
            }

            return
        }

        saveChanges()
    }

    /**
     * Uploads one file at a time, always the head of the list, and recurses on success. A file
     * that uploads moves to fileList. After a failure, the failed file and the rest stay queued.
     * modifiedCount counts the successful uploads.
     */
    private fun saveAddedFiles(modifiedCount: Int, completionHandler: (Boolean, Int) -> Unit) {

        if (filesToBeAddedList.isNotEmpty()) {

            val fileUploadConfirm = FileUploadConfirmation()

            fileUploadConfirm.name       = filesToBeAddedList[0].name!!
            fileUploadConfirm.fileSize   = filesToBeAddedList[0].size!!

            // Uploading to backend
            DataSource.uploadAttachment(
                App.context?.cacheDir!!,
                filesToBeAddedList[0].serverName!!,
                this.equipment?._id!!,
                fileUploadConfirm
            ) lambda@{ successful: Boolean ->

                if (!successful) {

                    completionHandler(false, modifiedCount)
                    return@lambda
                }

                // Added to fileList before removal, so a later retry does not upload this file
                // again.
                fileList.add(filesToBeAddedList[0])
                filesToBeAddedList.removeAt(0)

                saveAddedFiles(modifiedCount + 1, completionHandler)
            }

        } else {

            // Action was complete
            completionHandler(true, modifiedCount)
        }
    }

    /**
     * Deletes one file at a time from the head of the list. A 404 counts as success. After a
     * failure the remaining files stay queued, and modifiedCount counts the finished deletions.
     */
    internal fun saveDeletedFiles(modifiedCount: Int, completionHandler: (Boolean, Int) -> Unit) {

        if (filesToBeDeletedList.isNotEmpty()) {

            DataSource.deleteAttachment(
                filesToBeDeletedList[0].serverName!!,
                this.equipment?._id!!) lambda@{ successful: Boolean, statusCode: Int? ->

                // A 404 means the file is already gone on the server

                if (!successful && (statusCode != 404)) {
                    // Quit with Error
                    completionHandler(false, modifiedCount)
                    return@lambda
                }

                // Try to delete next file
                filesToBeDeletedList.removeAt(0)

                saveDeletedFiles(modifiedCount + 1, completionHandler)
            }
        } else {

            // Action was complete
            completionHandler(true, modifiedCount)
        }
    }

    internal fun saveFileChanges(completionHandler: (Boolean, Int) -> Unit) {

        // We first do the uploads

        saveAddedFiles(
            0,
            { success, count -> if (success) saveDeletedFiles(count, completionHandler) else completionHandler(false, count) }
        )
    }

    private fun saveChanges() {

        val equipmentWithEdits = getEdits()

        // User entered valid values in each field.
        // If there are no changes we finish with this Activity
        // Else we upload or remove files and save modifications to the Equipment Model

        if (equipmentWithEdits == null) {

            if ( filesToBeAddedList.isEmpty() &&
                 filesToBeDeletedList.isEmpty()) {

                // Nothing in the UI of EditEquipmentActivity has been modified
                // Exit
                finish()

                return
            }
        }

        startProgress(
            SaveChangesAction(this, equipmentWithEdits)
        )
    }

    private fun cancelEditClicked() {

        val equipmentWithEdits = getEdits()

        // The discard prompt appears only when a field or the file queues have changed.
        if (equipmentWithEdits == null &&
            filesToBeAddedList.isEmpty() &&
            filesToBeDeletedList.isEmpty()) {

            // Nothing in the UI of EditEquipmentActivity has been modified
            // Exit
            finish()
            return
        }

        App.displayDialog(
            getString(R.string.title_cancel_changes),
            getString(R.string.question_cancel_changes),
            getString(R.string.yes),
            getString(R.string.no),
            null
        ) { button: DialogButton ->

            if (button == DialogButton.Positive) {

                // User confirms discarding the changes
                finish()

            } else {

                // Reactivate the save button
                setMenuEnable(true)
            }
        }
    }

    internal fun warnUserOfFailure(errorType: SaveWarning) {

        // Each warning level picks a message for how much of the save completed.
        val content = when (errorType) {

            SaveWarning.WARNING_NOTHING_WAS_SAVED ->
                getString(R.string.message_error_update_equipment)

            SaveWarning.WARNING_SOME_FILES_WERE_SAVED ->
                getString(R.string.message_error_update_equipment_1)

            SaveWarning.WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA ->
                getString(R.string.message_error_update_equipment_2)
        }

        App.displayDialog(
            getString(R.string.title_error_update_equipment),
            content,
            getString(R.string.ok),
            null,
            null,
            WarnUserOfFailureCallback
        )
    }
}
