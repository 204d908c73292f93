/*
 * Reduces a Volley upload error to one status code: 401 for AuthFailureError, 408 for timeouts and
 * lost connections, otherwise the server's status, or 500 when there is no response.
 */
package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class UploadJPGObjectErrorListener(private val completionHandler: (Int) -> Unit): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        val statusCode: Int
        statusCode = if (error is AuthFailureError) {
            401
        }
        else if (error is TimeoutError || error is NoConnectionError)
            408
        else
            error?.networkResponse?.statusCode ?: 500

        completionHandler(statusCode)
    }
}
