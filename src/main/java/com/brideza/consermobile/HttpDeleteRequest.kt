package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class HttpDeleteRequest(
    private val pURL: String,
    private val completionHandler: (Int) -> Unit,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) :
    JsonObjectRequest(method, url, body, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        var params: MutableMap<String, String>? = super.getHeaders()
        // Volley's default headers are an empty map that does not accept writes, so an empty or
        // null result is replaced with a new HashMap before the put.
        if (params == null || params.isEmpty()) params = HashMap()
        params["User-Agent"] = DataSource.userAgent
        return params
    }
}
