/*
 * Multipart JPEG upload request built on VolleyFileUploadRequest. It supplies headers, form fields
 * taken from UploadURL.params, and a single file part by overriding that class's hooks.
 */
package com.brideza.consermobile

import com.android.volley.NetworkResponse
import com.android.volley.Response

class UploadJPGObjectRequest(
    private val uploadURL: UploadURL,
    private val jpgImage: ByteArray,
    private val completionHandler: (statusCode: Int)->Unit,
    method: Int,
    url: String?,
    listener: Response.Listener<NetworkResponse>?,
    errorListener: Response.ErrorListener?): VolleyFileUploadRequest(method, url, listener, errorListener) {
    /**
     * Only Accept and DataSource.userAgent are returned as headers.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String,String> = LinkedHashMap()
        headers["Accept"] = "application/json"
        headers["User-Agent"] = DataSource.userAgent
        return headers
    }

    /**
     * Each field is added only when its param is non-null, so absent params are left out rather
     * than sent empty. LinkedHashMap keeps the fields in the order they are written here, starting
     * with key.
     */
    override fun getParams(): MutableMap<String, String> {
        val jpgObjectParams = LinkedHashMap<String, String>()
        uploadURL.params?.key?.let {
            jpgObjectParams["key"] = it
        }
        uploadURL.params?.ACL?.let {
            jpgObjectParams["acl"] = it
        }
        uploadURL.params?.successActionStatus?.let {
            jpgObjectParams["success_action_status"] = it
        }
        uploadURL.params?.policy?.let {
            jpgObjectParams["policy"] = it
        }
        uploadURL.params?.algorighm?.let {
            jpgObjectParams["x-amz-algorithm"] = it
        }
        uploadURL.params?.credential?.let {
            jpgObjectParams["x-amz-credential"] = it
        }
        uploadURL.params?.date?.let {
            jpgObjectParams["x-amz-date"] = it
        }
        uploadURL.params?.signature?.let {
            jpgObjectParams["x-amz-signature"] = it
        }
        return jpgObjectParams
    }

    override public fun getByteData(): MutableMap<String, FileDataPart> {
        val jpgObjectByteData = HashMap<String, FileDataPart>()
        // A single part under the field name "file", with "blob" as its file name and image/jpeg
        // as its content type.
        jpgObjectByteData["file"] = FileDataPart("blob", jpgImage, "image/jpeg")
        return jpgObjectByteData
    }
}
