package com.brideza.consermobile

import com.android.volley.Response
import org.json.JSONObject

/*
 * HttpPostOrPutResponseListener
 * Handles an HTTP POST/PUT response.
 *
 * @param completionHandler An HTTP completion handler.
 * @property completionHandler An HTTP completion handler.
 */
internal class HttpPostOrPutResponseListener(
    private val completionHandler: (Int, String) -> Unit
) : Response.Listener<JSONObject>
{
    /*
     * Handles an HTTP POST/PUT response.
     *
     * @param response HTTP response body.
     */
    override fun onResponse(response: JSONObject)
    {
        // Volley calls this only on success, so the code is fixed at 200 and the JSON object is
        // passed on re-serialised as text.
        this.completionHandler(200, response.toString())
    }
}
