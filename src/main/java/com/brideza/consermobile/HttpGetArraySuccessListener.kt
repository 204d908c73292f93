package com.brideza.consermobile

import com.android.volley.Response
import org.json.JSONArray

class HttpGetArraySuccessListener(private val completionHandler: (Int, String) -> Unit) :
    Response.Listener<JSONArray> {
    override fun onResponse(response: JSONArray) {
        // Any parsed array is reported as 200 with its JSON text.
        completionHandler(200, response.toString())
    }
}
