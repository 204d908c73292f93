/*
 * Reduces a failed Volley request to one status code and hands it to a callback that takes only an
 * Int.
 */
package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class HttpDeleteErrorListener(private val completionHandler: (Int) -> Unit) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The default of 500 covers a null error and any error that carries no network response.
        var responseCode = 500
        // This check runs first, so an auth failure reports 401 even if its response held another
        // status.
        if (error is AuthFailureError) {
            responseCode = 401
        }
        else if (error is TimeoutError || error is NoConnectionError) {
            responseCode = 408
        }
        else if(error?.networkResponse != null){
            // Here the server's own status passes through, so a 503 reply reports 503.
            responseCode = error.networkResponse.statusCode
        }
        completionHandler(responseCode)
    }
}
