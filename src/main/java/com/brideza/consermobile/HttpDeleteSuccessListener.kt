package com.brideza.consermobile

import com.android.volley.Response
import org.json.JSONObject

class HttpDeleteSuccessListener(private val completionHandler: (Int) -> Unit) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Any parsed response counts as 200; the body is dropped.
        completionHandler(200)
    }
}
