/*
 * Reports each successful binary GET to the handler as status 200 with the raw response bytes.
 */
package com.brideza.consermobile

import com.android.volley.Response

internal class HttpGetBinaryResponseListener(
    private val completionHandler: (Int, ByteArray) -> Unit
) : Response.Listener<ByteArray>
{
    override fun onResponse(response: ByteArray)
    {
        this.completionHandler(200, response)
    }
}
