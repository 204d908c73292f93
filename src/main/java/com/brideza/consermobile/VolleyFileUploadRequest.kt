/*
 * Builds a multipart/form-data body for Volley and hands the raw NetworkResponse to the listener
 * without parsing it. getBody writes each text part from getParams and then each file part from
 * getByteData, using one boundary fixed when the request is made, and ends with the closing
 * delimiter. getBodyContentType announces that same boundary. Subclasses supply file parts by
 * overriding getByteData.
 */
package com.brideza.consermobile

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * A multipart/form-data request: the text parts come from getParams(), in its order, then the file
 * parts from getByteData(). The raw network response is handed to the listener.
 */
open class VolleyFileUploadRequest(
    method: Int,
    url: String?,
    private val listener: Response.Listener<NetworkResponse>?,
    errorListener: Response.ErrorListener?
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * Taken once per request from the clock, so the body and the Content-Type header always carry
     * the same boundary.
     */
    private val boundary = "consermobile-" + System.currentTimeMillis()

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val body = ByteArrayOutputStream()
        getParams()?.forEach { (name, value) ->
            writePart(body, "Content-Disposition: form-data; name=\"$name\"\r\n", value.toByteArray(Charsets.UTF_8))
        }
        // A null fileName leaves out the filename attribute. For example, part "photo" gets only
        // Content-Disposition: form-data; name="photo".
        getByteData()?.forEach { (name, part) ->
            val fileName = part.fileName?.let { "; filename=\"$it\"" } ?: ""
            writePart(body, "Content-Disposition: form-data; name=\"$name\"$fileName\r\n" +
                    "Content-Type: ${part.type}\r\n", part.data)
        }
        // The closing delimiter ends in two dashes, which marks the end of the last part.
        body.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return body.toByteArray()
    }

    /**
     * The file parts of the body, by part name; none by default.
     */
    open fun getByteData(): MutableMap<String, FileDataPart>? {
        return null
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        listener?.onResponse(response)
    }

    /**
     * Each part is a delimiter line, its headers, a blank line, the raw bytes, then CRLF before
     * the next delimiter.
     */
    private fun writePart(body: ByteArrayOutputStream, headers: String, data: ByteArray) {
        body.write("--$boundary\r\n$headers\r\n".toByteArray(Charsets.UTF_8))
        body.write(data)
        body.write("\r\n".toByteArray(Charsets.UTF_8))
    }
}
