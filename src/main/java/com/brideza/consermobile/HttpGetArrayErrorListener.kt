package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class HttpGetArrayErrorListener(private val completionHandler: (Int, String) -> Unit) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The default of 500 covers a null error and any error without a network response.
        var responseCode = 500
        // This check runs first, so an auth failure gives 401 whatever status its response held.
        if (error is AuthFailureError) {
            responseCode = 401
        }
        else if (error is TimeoutError || error is NoConnectionError) {
            responseCode = 408
        }
        else if(error?.networkResponse != null){
            responseCode = error.networkResponse.statusCode
        }
        completionHandler(responseCode, "")
    }
}
