package com.brideza.consermobile

import com.android.volley.Response
import org.json.JSONObject

class HttpGetSuccessListener(private val completionHandler: (Int, String) -> Unit) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Any parsed object is reported as 200 with its JSON text.
        completionHandler(200, response.toString())
    }
}
