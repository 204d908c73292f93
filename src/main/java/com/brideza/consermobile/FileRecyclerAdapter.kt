/*
 * Shows a list of attachment entries in a RecyclerView, where each row displays a file's name,
 * origin, type and thumbnail and can be tapped to download and open the file. The adapter hands
 * itself to every holder as both delete and activity delegate, so row events pass through it and
 * then on to the parent delegates set in its public fields. A tap fetches a download location for
 * the row's server name, then the file bytes, writes them to a shared cache folder, and opens them
 * in an external viewer chosen by MIME type. Progress and nav-bar calls bracket the download, and
 * the completion runs directly when no container is set.
 */
package com.brideza.consermobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Implements both delegate interfaces itself so that holders only ever talk to the adapter, which
 * adds its tag on deletes and forwards progress calls to activityContainer.
 */
class FileRecyclerAdapter(private var files : Array<FileEntry>) :
    RecyclerView.Adapter<FileRecyclerAdapter.FileHolder>(), DeleteFileDelegate, ActivityDelegate {

    /**
     * Download context for every row. It is copied into each holder at bind time, so a change only
     * reaches rows after they are rebound, as updateData does.
     */
    public var attachmentID: String = ""
    public var removeButtonVisible = false
    public var parentDeleteFileDelegate : DeleteFileDelegate? = null
    public var clickEnabled = true
    /**
     * Sent in place of the empty tag the holders pass, so a parent that owns several lists can
     * tell which one a delete came from.
     */
    public var tag = ""
    public var activityContainer : ActivityDelegate? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val inflatedView = parent.inflate(R.layout.imagelist_item_row, false)
        return FileHolder(inflatedView)
    }

    override fun getItemCount(): Int = files.size

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val file = files[position]
        holder.bindFile(file)
        // Runs after bindFile on every bind, so a recycled holder picks up the current position
        // and settings before it can be clicked.
        holder.setAttributes(position, attachmentID, clickEnabled, removeButtonVisible, this, this)
    }

    fun updateData(newFiles : Array<FileEntry>, attachmentID: String) {
        this.attachmentID = attachmentID
        files = newFiles
        // Rebinds every row, which also pushes the new attachmentID into the holders.
        notifyDataSetChanged()
    }

    fun getItems() : Array<FileEntry> {
        return files
    }

    class FileHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view : View = v
        private var file: FileEntry? = null
        public var attachmentID: String = ""
        public var clickEnabled = true
        public var viewIndex : Int = 0
        public var parentDeleteFileDelegate : DeleteFileDelegate? = null
        public var activityContainer : ActivityDelegate? = null

        init {
            // The whole row is the tap target for opening the file.
            v.setOnClickListener(this)
            val removeButton: Button = v.findViewById(R.id.removeFileButton)
            // Registered once per holder. viewIndex is read at click time, so it reports the
            // position from the most recent bind, and the empty tag is replaced by the adapter's
            // own tag when the adapter forwards the call.
            removeButton.setOnClickListener {
                if (parentDeleteFileDelegate != null) {
                    parentDeleteFileDelegate!!.deleteFile("", viewIndex)
                }
            }
        }

        fun setAttributes(index: Int,
                          id: String,
                          clickable: Boolean,
                          visible: Boolean,
                          deleteFileDelegate : DeleteFileDelegate,
                          container : ActivityDelegate
        ) {
            this.attachmentID = id
            this.viewIndex = index
            this.clickEnabled = clickable
            val removeButton: Button = view.findViewById(R.id.removeFileButton)
            // GONE rather than INVISIBLE, so the row does not reserve space for a hidden button.
            removeButton.visibility = if (visible) View.VISIBLE else View.GONE
            this.parentDeleteFileDelegate = deleteFileDelegate
            this.activityContainer = container
        }

        override fun onClick(v: View) {
            val context = itemView.context
            if (!this.clickEnabled) {
                return
            }

            // A row without a server name or a display name does nothing when tapped.
            if (this.file != null && this.file!!.serverName != null && this.file!!.name != null) {

                val serverFileName = this.file!!.serverName!!
                val fileName = this.file!!.name!!
                // The cached copy uses only the last component of the name; empty names fall back to a generic name
                val baseName = File(fileName).name
                // For "reports/q1.xlsx" the cache name is "q1.xlsx". An empty name, "." or ".."
                // becomes "file", so the write never targets the cache folder itself or its
                // parent.
                val theFileName = if (baseName.length > 0 && baseName != "." && baseName != "..") baseName else "file"

                // Disabled before the progress starts and re-enabled inside each
                // stopActivityProgress completion, on both the success and failure paths.
                activityContainer!!.disableNavBar()
                activityContainer!!.startActivityProgress {
                    // Two chained requests: the first turns the attachment ID and server name into
                    // a location, and the second fetches the bytes from it.
                    DataSource.getAttachmentsURLFor(this.attachmentID, serverFileName) { pResult, pData ->
                        if (pResult) {
                            DataSource.getFileObject(pData!!) { pResult: Boolean, pBinaryData: ByteArray? ->
                                activityContainer!!.stopActivityProgress {
                                    activityContainer!!.enableNavBar()
                                    if (pResult) {
                                        val cacheDir = File(context.cacheDir, "shared")
                                        val filePath = File(cacheDir, theFileName)
                                        // The URI is built from the path alone, so it can be made
                                        // before the folder and file exist. The authority string
                                        // must match a FileProvider declared for the app.
                                        val theFileUri = FileProvider.getUriForFile(context, "com.brideza.fileprovider", filePath)
                                        var mimeType = ""

                                        cacheDir.mkdirs()
                                        // Overwrites any earlier cached file with the same base
                                        // name.
                                        filePath.writeBytes(pBinaryData!!)

                                        val documentTypeStr = this.file?.documentType
                                        if (documentTypeStr != null) {
                                            // Case-insensitive equality against each known type
                                            // value. The chain stops at the first match, so an
                                            // image type never reaches the PDF check.
                                            if (documentTypeStr.compareTo(DocumentType.eExcel.value, true) == 0) {
                                                mimeType = "application/vnd.ms-excel"
                                            } else if (documentTypeStr.compareTo(DocumentType.eWord.value, true) == 0) {
                                                mimeType = "application/msword"
                                            } else if (documentTypeStr.compareTo(DocumentType.ePowerPoint.value, true) == 0) {
                                                mimeType = "application/vnd.ms-powerpoint"
                                            } else if (documentTypeStr.compareTo(DocumentType.eImage.value, true) == 0) {
                                                // For example, "photo.PNG" gives image/png and
                                                // "scan.jfif" gives image/jpeg. "pic.gif" leaves
                                                // mimeType empty, which leads to the unknown-type
                                                // dialog.
                                                if (fileName.endsWith(".jpg", true) ||
                                                    fileName.endsWith(".jpeg", true) ||
                                                    fileName.endsWith(".png", true) ||
                                                    fileName.endsWith(".jfif", true)
                                                ) {
                                                    mimeType = if (fileName.endsWith(".png", true)) "image/png" else "image/jpeg"
                                                }
                                            }
                                            else if (isPDFFileType(documentTypeStr, fileName)) {
                                                mimeType = "application/pdf"
                                            }
                                        }

                                        if (mimeType.length > 0) {
                                            val sendIntent = Intent(Intent.ACTION_VIEW).apply {
                                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                // Lets the external viewer read the content URI
                                                // without direct access to the app's cache folder.
                                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                setDataAndType(theFileUri, mimeType)
                                            }
                                            try {
                                                context.startActivity(sendIntent)
                                            } catch (e: ActivityNotFoundException) {
                                                // Shown when no installed app handles this MIME
                                                // type.
                                                Toast.makeText(context, R.string.cant_view_file_error, Toast.LENGTH_LONG).show()
                                            }
                                        } else {
                                            val msgTitle = context.getString(R.string.title_unknown_file_type)
                                            val msg = context.getString(R.string.message_unknown_file_type)
                                            App.displayDialog(msgTitle, msg, context.getString(R.string.ok), null, null) {
                                            }
                                        }
                                    } else {
                                        // The location was found, but fetching the bytes failed.
                                        val msgTitle = context.getString(R.string.title_error_file_not_found)
                                        val msg = context.getString(R.string.message_error_download_file)
                                        App.displayDialog(msgTitle, msg, context.getString(R.string.ok), null, null) {
                                        }
                                    }
                                }
                            }
                        } else {
                            // The location lookup failed, so no download is attempted and the
                            // not-found message is shown.
                            activityContainer!!.stopActivityProgress {
                                activityContainer!!.enableNavBar()
                                val msgTitle = context.getString(R.string.title_error_file_not_found)
                                val msg = context.getString(R.string.message_error_file_not_found)
                                App.displayDialog(msgTitle, msg, context.getString(R.string.ok), null, null) {
                                }
                            }
                        }
                    }
                }
            }
        }

        fun bindFile(file: FileEntry) {
            this.file = file
            // A missing origin and user become empty strings, so the line can read "Scan by " with
            // no name after it.
            val origin = if (file.generatedSource != null) file.generatedSource else ""
            val user = if (file.lastModificationBy != null) file.lastModificationBy else ""
            val documentType = if (file.documentType != null) file.documentType else "Document"
            val fileNameField = view.findViewById<TextView>(R.id.fileNameValue)
            fileNameField.text = file.name
            val originField = view.findViewById<TextView>(R.id.originValue)
            originField.text = origin + " " + view.context.getString(R.string.by) + " "  + user
            val typeField = view.findViewById<TextView>(R.id.typeValue)
            typeField.text = documentType
            val imageView : ImageView = view.findViewById(R.id.thumbnail)
            // documentType cannot be null here because of the "Document" default above.
            imageView.setImageResource(getThumbnailForFileType(documentType!!, file.name))
        }
    }

    /**
     * Ignores the tag argument coming from the holder and sends the adapter's tag instead, with
     * the row position unchanged.
     */
    override fun deleteFile(tag: String, position: Int) {
        if (parentDeleteFileDelegate != null) {
            parentDeleteFileDelegate!!.deleteFile(this.tag, position)
        }
    }

    override fun disableNavBar() {
        if (this.activityContainer != null) {
            this.activityContainer!!.disableNavBar()
        }
    }

    override fun enableNavBar() {
        if (this.activityContainer != null) {
            this.activityContainer!!.enableNavBar()
        }
    }

    /**
     * With no container set, the completion runs at once, so the download in onClick still
     * proceeds without any progress display.
     */
    override fun startActivityProgress(completionHandler: () -> Unit) {
        if (this.activityContainer != null) {
            this.activityContainer!!.startActivityProgress(completionHandler)
        }
        if (this.activityContainer == null) {
            completionHandler()
        }
    }

    /**
     * Uses the same fallback as startActivityProgress, so without a container the result handling
     * in onClick still runs.
     */
    override fun stopActivityProgress(completionHandler: () -> Unit) {
        if (this.activityContainer != null) {
            this.activityContainer!!.stopActivityProgress(completionHandler)
        }
        if (this.activityContainer == null) {
            completionHandler()
        }
    }
}
