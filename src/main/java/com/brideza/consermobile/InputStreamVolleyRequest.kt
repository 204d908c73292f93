/*
 * Volley request yielding the raw response body as bytes and keeping the response headers in
 * responseHeaders. Volley runs parseNetworkResponse on a worker thread, then deliverResponse hands
 * the bytes to mListener on the main thread.
 */
package com.brideza.consermobile

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class InputStreamVolleyRequest(
    method: Int,
    mUrl: String,
    private val mListener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener
) :
    Request<ByteArray?>(method, mUrl, errorListener) {

    var responseHeaders: Map<String, String> = mapOf<String, String>()

    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray?> {
        // ByteArray[] wird AUF JEDEN FALL zurückgegeben! Bitte darauf achten, dass die
        // Rückgabe NICHT null ist!
        var bInputData: ByteArray = ByteArray(0)

        // Reset so headers of an earlier response never linger when this one has none.
        responseHeaders = mapOf()

        response?.headers?.let { responseHeaders = it }

        if(response?.data != null) bInputData = response.data

        return Response.success(
            bInputData,
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }

    override fun deliverResponse(response: ByteArray?) {
        mListener.onResponse(response)
    }
}
