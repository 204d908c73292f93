package com.brideza.consermobile

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

/*
 * HttpPostOrPutErrorListener
 * Handles an HTTP POST/PUT error.
 *
 * @param completionHandler An HTTP completion handler.
 * @property completionHandler An HTTP completion handler.
 */
internal class HttpPostOrPutErrorListener(
    private val completionHandler: (Int, String) -> Unit
) : Response.ErrorListener
{
    /*
     * Handles an HTTP POST/PUT error.
     *
     * @param e HTTP error.
     */
    override fun onErrorResponse(e: VolleyError?)
    {
        // 500 remains when nothing below matches, including a null error.
        var retCode = 500

        if (e is AuthFailureError)
            retCode = 401
        else if (e is TimeoutError || e is NoConnectionError)
            retCode = 408
        else if (e?.networkResponse != null)
            // A real server status takes precedence over the parse check that follows.
            retCode = e.networkResponse.statusCode
        else if (e is ParseError)
            // 515 marks a body that failed to parse as JSON, used only when no network response is
            // attached.
            retCode = 515

        // Failures always pass an empty body.
        this.completionHandler(retCode, "")
    }
}
