package com.brideza.consermobile

import android.webkit.CookieManager
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/*
 * HttpPostOrPutRequest
 * An HTTP POST/PUT request with a JSON object request body and an HTTP completion handler.
 *
 * @param verb HTTP verb of the request.
 * @param pURL URL of the request.
 * @param JSONData An HTTP POST/PUT request body.
 * @param completionHandler An HTTP completion handler.
 * @property verb HTTP verb of the request.
 * @property pURL URL of the request.
 * @property JSONData An HTTP POST/PUT request body.
 * @property completionHandler An HTTP completion handler.
 */
class HttpPostOrPutRequest(
    private val verb: Int,
    private val pURL: String,
    private val JSONData: JSONObject,
    private val completionHandler: (Int, String) -> Unit,
    method: Int,
    url: String,
    body: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, body, listener, errorListener)
{
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String>
    {
        var newHeaders: MutableMap<String, String>? = super.getHeaders()

        // Volley's default headers can be an immutable empty map, so a null or empty result is
        // replaced with a fresh mutable map.
        if (newHeaders == null || newHeaders.isEmpty())
            newHeaders = HashMap()

        // Every POST/PUT carries the app's user agent, replacing any inherited value.
        newHeaders["User-Agent"] = DataSource.userAgent

        return newHeaders
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject>
    {
        val parsedNetworkResponse = super.parseNetworkResponse(response)

        val cacheEntry = parsedNetworkResponse.cacheEntry

        // cacheEntry is null when parsing failed, so no cookie is stored for such a response.
        if (cacheEntry != null)
        {
            val setCookie = cacheEntry.responseHeaders["Set-Cookie"]

            // Only a session cookie whose value starts with connect.sid= is copied into the
            // WebView cookie store.
            if (setCookie != null && setCookie.startsWith("connect.sid="))
            {
                val cookieManager = CookieManager.getInstance()

                // Stored against the root of the base URL so that any path on that host sends it.
                cookieManager.setCookie(DataSource.baseURL + "/", setCookie)
            }
        }

        return parsedNetworkResponse
    }
}
