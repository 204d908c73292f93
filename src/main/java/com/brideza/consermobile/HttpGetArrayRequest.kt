package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONArray

class HttpGetArrayRequest(
    private val pURL: String,
    private val completionHandler: (Int, String) -> Unit,
    method: Int,
    url: String,
    array: JSONArray?,
    listener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener
) :
    JsonArrayRequest(method, url, array, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        var params: MutableMap<String, String>? = super.getHeaders()
        // Volley's default headers are an empty map that does not accept writes, so an empty or
        // null result is swapped for a fresh HashMap before the header is put in.
        if (params == null || params.isEmpty()) params = HashMap()
        params["User-Agent"] = DataSource.userAgent
        return params
    }
}
