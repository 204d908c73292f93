package com.brideza.consermobile

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

import kotlinx.coroutines.GlobalScope

import org.apache.commons.text.StringEscapeUtils

const val PERMISSION_CAMERA = 0
const val PERMISSION_EXTERNAL_STORAGE = 1
const val PERMISSION_PHONE = 2

const val PERMISSION_REQUEST_CAMERA = 0
const val PERMISSION_REQUEST_LOCAL_STORAGE = 1

var gUnicodeBox = '\u2680'.toString()
var gUnicodeBoxChecked = '\u2611'.toString()

/**
 * Uses the system display metrics, not a context's, and truncates: with density 2.75, 10 dp gives
 * 27 px.
 */
fun Int.dpToPx(): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return (this * displayMetrics.density).toInt()
}

fun Int.pxToDp(): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return (this / displayMetrics.density).toInt()
}
fun Float.spToPx(context: Context): Int {
    val displayMetrics = Resources.getSystem().displayMetrics
    return (this * displayMetrics.scaledDensity).toInt()
}


fun updateWebView(webView: WebView, text: String, completionHandler: () -> Unit) {

    // Base64.DEFAULT breaks lines every 76 characters, and a raw newline inside the single-quoted
    // JavaScript literal would break the script. The Base64 alphabet has no quote or backslash, so
    // the text cannot end the literal early.
    val contentAsBase64 = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
    val finalContentAsBase64 = contentAsBase64.replace("\n".toRegex(), "")

    webView.evaluateJavascript("setBase64Content('$finalContentAsBase64')", object : ValueCallback<String> {
        // The handler runs whatever the script returns, including an error.
        override fun onReceiveValue(value: String?) {
            completionHandler()
        }
    })
}

fun getWebViewContent(webView: WebView, completionHandler: (String) -> Unit) {
    webView.evaluateJavascript("getContent()", object : ValueCallback<String> {
        // evaluateJavascript hands back the result JSON-encoded, so a string arrives quoted and
        // escaped. The quotes are stripped and the escapes undone. A null result becomes "".
        override fun onReceiveValue(content: String?) {
            var content = content ?: ""
            if (content.length >= 2) {
                if (content.first() == '"' && content.last() == '"')
                    content = content.substring (1, content.length-1)
            }
            content = StringEscapeUtils.unescapeJava(content)
            completionHandler(content)
        }
    })
}

fun needToShowPermissionDialog (thisActivity: Activity, whatPermission: Int, completionHandler: (Boolean) -> Unit) {
    var bShouldShowDialog = false

    // The decision is made in the callback, so the result reaches the caller asynchronously and
    // always on the UI thread.
    LocalStorage.getPermissions (GlobalScope, defaultPermissions) {
        // Matched on value, so PERMISSION_CAMERA (0) takes the camera branch. Any other value
        // yields false.
        when (whatPermission) {
            PERMISSION_REQUEST_CAMERA -> {
                // While the rationale has not been shown yet, the dialog is always shown. After
                // that, only if still denied and Android says a rationale is due.
                if (it.showedCameraRational == 0)
                    bShouldShowDialog = true
                else {
                    if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.CAMERA))
                        bShouldShowDialog = true

                }
            }
            PERMISSION_REQUEST_LOCAL_STORAGE -> {
                if (it.showedStorageRational == 0)
                    bShouldShowDialog = true
                else if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    bShouldShowDialog = true
            }
            PERMISSION_PHONE -> {
                if (it.showedPhoneRational == 0)
                    bShouldShowDialog = true
                else if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.CALL_PHONE))
                    bShouldShowDialog = true
            }

        }

        thisActivity.runOnUiThread {
            completionHandler(bShouldShowDialog)
        }
    }
}

fun prepareImageForUpload(image: Bitmap, cacheDir: File) : FileEntry {
    // The display name is date-based and can repeat. The file is stored under a random UUID so two
    // images from one day never collide in the cache.
    val fileName = ConserDate().getYYYYMMDDasString()+".jpg"
    val fileServerName = UUID.randomUUID().toString()

    val pictureFile = File(cacheDir, fileServerName)
    val fos = FileOutputStream(pictureFile)
    image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    fos.flush()
    fos.close()
    pictureFile.deleteOnExit()

    // Read after close so the size counts every written byte.
    val fileSize = pictureFile.length()

    // Prepare the fileEntry.
    val fileEntry = FileEntry()
    fileEntry.name = fileName
    fileEntry.serverName = fileServerName
    fileEntry.documentType = DocumentType.eImage.value
    fileEntry.size = fileSize
    fileEntry.generatedSource = "upload"
    fileEntry.lastModificationBy = App.currentUser

    return fileEntry

}


const val ACTIVITY_OPEN_CAMERA_FOR_SERVICE = 0
const val ACTIVITY_OPEN_CAMERA_FOR_CLIENT = 1
const val ACTIVITY_OPEN_CAMERA_FOR_EQUIPMENT = 2

const val ACTIVITY_OPEN_GALLERY_FOR_SERVICE = 3
const val ACTIVITY_OPEN_GALLERY_FOR_CLIENT = 4
const val ACTIVITY_OPEN_GALLERY_FOR_EQUIPMENT = 5

const val SERVICE_ID = "SERVICE_ID"

fun genPhotoURI(activity: Activity): Uri? {
    val values = ContentValues(1)

    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    return activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

fun pickPhotoFromGallery(activity: Activity, activityID: Int) {
    val pickIntent = Intent(Intent.ACTION_PICK)
    pickIntent.type = "image/*"
    pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    activity.startActivityForResult(pickIntent, activityID)
}

fun pickPhotoFromCamera(activity: Activity, activityID: Int): Uri? {

    var cameraImageCaptureURI: Uri? = null

    // mime type of the photo taken by the Camera activity
    val values = ContentValues(1)
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")

    // Open the camera
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    // Without an app that handles the capture intent, nothing is launched and null is returned.
    if (intent.resolveActivity(activity.packageManager) != null) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        intent.putExtra("return-data", true)

        // create a file to save the image
        cameraImageCaptureURI = genPhotoURI(activity)
        // set the image file name
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageCaptureURI)
        // start the image capture Intent
        activity.startActivityForResult(intent, activityID)
    }

    return cameraImageCaptureURI
}

fun askCameraPermission(activity: Activity) {
    App.displayDialog(activity.getString(R.string.title_permission_required), activity.getString(R.string.permission_camera), "Ok", null, null) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
    }
}

fun askGalleryPermission(activity: Activity) {
    App.displayDialog(activity.getString(R.string.title_permission_required), activity.getString(R.string.permission_gallery), "Ok", null, null) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_LOCAL_STORAGE)
    }
}

/**
 * Camera denied: ask for it, or fall back to the gallery if storage is granted. Storage denied
 * only: camera alone. Both granted: the user chooses.
 */
fun askPermissionAndGetPhoto (activity: Activity, cameraActivityID: Int, galleryActivityID: Int, imageURI: ImageURI) {
    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        needToShowPermissionDialog(activity, PERMISSION_REQUEST_CAMERA) {

            if (it) {
                askCameraPermission(activity)
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                needToShowPermissionDialog(activity, PERMISSION_REQUEST_LOCAL_STORAGE) {
                    if (it) {
                        askGalleryPermission(activity)
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.permission_no_photo), Toast.LENGTH_LONG).show()
                    }

                }


            } else {
                pickPhotoFromGallery(activity, galleryActivityID)
            }
        }

    } else if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        needToShowPermissionDialog(activity, PERMISSION_REQUEST_LOCAL_STORAGE) {
            if (it) {
                askGalleryPermission(activity)
            } else {
                imageURI.setCameraImageCaptureURI(pickPhotoFromCamera(activity, cameraActivityID)!!)
            }
        }


    } else {
        chooseCameraOrGallery(activity, cameraActivityID, galleryActivityID, imageURI)
    }
}

fun chooseCameraOrGallery(activity: Activity, cameraActivityID: Int, galleryActivityID: Int, imageURI: ImageURI) {
    App.displayDialog ("Image", activity.getString(R.string.message_select_image_source), activity.getString(R.string.button_camera), activity.getString(R.string.cancel), activity.getString(R.string.button_gallery)) {
        // Cancel, or any other button, does nothing.
        when (it) {
            DialogButton.Positive -> {
                imageURI.setCameraImageCaptureURI(pickPhotoFromCamera (activity, cameraActivityID)!!)
            }
            DialogButton.Neutral -> {
                pickPhotoFromGallery(activity, galleryActivityID)
            }
            else -> {
            }
        }
    }
}


/**
 * Copies the bitmap into a new MediaStore image. Returns null when the row cannot be created.
 */
fun handleCameraImage(inputBitmap: Bitmap, activity: Activity, contentResolver: ContentResolver): Uri? {

    // Generate the URI
    val newURI = genPhotoURI(activity)
    // If successful, then write the file with the inputBitmap.
    newURI?.let {
        contentResolver.openOutputStream(it).also {
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it?.flush()
            it?.close()
        }
    }


    return newURI
}

fun getImageRotation(uri: Uri, contentResolver: ContentResolver): Int? {

    var degree: Int? = null
    // ExifInterface(InputStream) needs API 24, so older devices always get null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // An unreadable URI throws rather than returning null.
        val  inputStream: InputStream = contentResolver.openInputStream(uri) ?: throw NullPointerException()
        val exifInterface = ExifInterface (inputStream)
        val orientation: Int = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        inputStream.close()

        // Only plain 90/180/270 rotations are mapped. Normal, mirrored or missing orientation
        // leaves null.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                degree = 90
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                degree = 180
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                degree = 270
            }
        }

    }

    return degree
}

/**
 * Comparison ignores case. A general document counts as PDF only when its name ends in ".pdf", so
 * a null name never does.
 */
fun isPDFFileType(docType: String, name: String?): Boolean {
    return  (docType.compareTo(DocumentType.ePDF.value, true) == 0 ||
            docType.compareTo(DocumentType.eContract.value, true) == 0 ||
            docType.compareTo(DocumentType.eSurvey.value, true) == 0 ||
            docType.compareTo(DocumentType.eEmployeeAgenda.value, true) == 0 ||
            docType.compareTo(DocumentType.eWorksheet.value, true) == 0 ||
            docType.compareTo(DocumentType.eSummary.value, true) == 0 ||
            docType.compareTo(DocumentType.eQuote.value, true) == 0 ||
            docType.compareTo(DocumentType.eSmartSearch.value, true) == 0 ||
            docType.compareTo(DocumentType.eTCertificatEmployee.value, true) == 0 ||
                (docType.compareTo(DocumentType.eGeneral.value, true) == 0 && (name?.endsWith(".pdf", true) == true)))
}

fun getThumbnailForFileType(docType: String, name: String?) : Int {

    // Office and image types are checked before the PDF test. Anything unmatched gets the unknown
    // icon.
    val thumbnailResource =
        if (docType.compareTo (DocumentType.eExcel.value, true) == 0) R.drawable.excel
        else if (docType.compareTo (DocumentType.eWord.value, true) == 0) R.drawable.word
        else if (docType.compareTo (DocumentType.ePowerPoint.value, true) == 0) R.drawable.pptx
        else if (docType.compareTo (DocumentType.eImage.value, true) == 0) R.drawable.image
        else if (isPDFFileType(docType, name)) R.drawable.pdf
        else R.drawable.unknown

    return thumbnailResource
}

var cachedWorksheetModelList = ArrayList<Report>()

fun getWorksheetModelList(forceRefresh: Boolean, showProgress: Boolean, progress: ProgressInterface, completionHandler: (ArrayList<Report>?) -> Unit) {
    // An empty cached list is treated as not loaded, so an empty server answer is fetched again
    // each call. A cached result reaches the handler synchronously.
    if (!forceRefresh && cachedWorksheetModelList.isNotEmpty())
        completionHandler(cachedWorksheetModelList)
    else {
        progress.startProgress(showProgress) {
            DataSource.getReportModelList(ReportType.eWorksheet) { _, responseBody ->
                progress.stopProgress{
                    // The cache is replaced, not merged. Callers receive the shared list instance.
                    cachedWorksheetModelList = responseBody?.filterNotNull()?.toCollection(ArrayList<Report>()) ?: ArrayList()
                    completionHandler(cachedWorksheetModelList)
                }
            }
        }
    }
}

/**
 * Scales to fit an 800x600 box, or 600x800 for portrait, keeping the aspect ratio by taking the
 * smaller factor. Example: 1600x1200 gives 0.5 both ways, so 800x600; 1200x1600 gives 600x800;
 * 400x300 gives factor 2, so smaller images are enlarged.
 */
fun resizeTo800x600 (source: Bitmap, rotation: Int?): Bitmap {
    var factorX = 800f / source.width
    var factorY = 600f / source.height
    if (source.width < source.height) {
        factorX = 600f / source.width
        factorY = 800f / source.height
    }

    val factor = if (factorX < factorY) factorX else factorY

    var output =  Bitmap.createScaledBitmap (source, (source.width * factor).toInt(), (source.height * factor).toInt(), true)

    // Rotation runs after scaling, on the already scaled size, so the result's width and height
    // swap for 90 or 270.
    if (rotation != null) {
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())

        val rotatedBitmap = Bitmap.createBitmap(output, 0, 0, (source.width * factor).toInt(), (source.height * factor).toInt(), matrix, true)
        output = rotatedBitmap
    }

    return output
}
