/*
 * Reports 200 for every response that Volley delivers as a success, whatever status the server
 * actually returned.
 */
package com.brideza.consermobile

import com.android.volley.NetworkResponse
import com.android.volley.Response

internal class UploadJPGObjectResponseListener (private val completionHandler: (Int)->Unit):Response.Listener<NetworkResponse> {
    override fun onResponse(response: NetworkResponse) {
        completionHandler( 200 )
    }
}
