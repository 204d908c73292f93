/*
 * Maps a Volley failure to a status code and calls the handler with it and an empty byte array.
 */
package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class HttpGetBinaryErrorListener(
    private val completionHandler: (Int, ByteArray) -> Unit
) : Response.ErrorListener
{
    override fun onErrorResponse(e: VolleyError?)
    {
        // Stays 500 when no branch matches, including a null error or one without a network
        // response.
        var retCode = 500

        if (e is AuthFailureError)
            retCode = 401
        else if (e is TimeoutError || e is NoConnectionError)
            retCode = 408
        else if (e?.networkResponse != null)
            retCode = e.networkResponse.statusCode

        this.completionHandler(retCode, ByteArray(0))
    }
}
