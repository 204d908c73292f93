/*
 * Reports a capabilities check to the completion handler as an authorized flag plus an
 * AuthorizationAnswer. On 200 the body is parsed by Gson. On 401 the stored recall goes to
 * authenticate and nothing is reported; that recall repeats getCapabilitiesCheck with the same
 * handler. Any other status reports false.
 */
package com.brideza.consermobile

import com.google.gson.Gson

internal class GetCapabilitiesCheckResponse: (Int, String) -> Unit
{
    private var recallCapabilitiesCheck: RecallCapabilitiesCheck
    private var gson: Gson
    private var completionHandler: (Boolean, AuthorizationAnswer) -> Unit

    /**
     * Creates an instance of GetCapabilitiesCheckResponse for the response
     * to the request issued by the method getCapabilitiesCheck
     */
    public constructor ( g: Gson, recall: RecallCapabilitiesCheck, completionHandler: (Boolean, AuthorizationAnswer) -> Unit )
    {
        this.gson = g
        this.recallCapabilitiesCheck = recall
        this.completionHandler = completionHandler
    }

    override public fun invoke(statusCode: Int, pRetVal: String)
    {
        var authorized: Boolean = false
        // This default answer goes to the handler whenever the status is not 200 or parsing
        // throws.
        var ans: AuthorizationAnswer = AuthorizationAnswer(0, 0)
        var isComplete: Boolean = true

        if ( statusCode == 200 )
        {
            try
            {
                ans = this.gson.fromJson(pRetVal, AuthorizationAnswer::class.java)
                // Set only after fromJson returns, so a malformed body reports false with the
                // default answer.
                authorized = true
            }
            catch (e: Exception) {}
        }
        else if ( statusCode == 401 )
        {
            authorized = false
            isComplete = false
            authenticate(this.recallCapabilitiesCheck)
        }
        else
            authorized = false

        if (isComplete)
        {
            this.completionHandler( authorized, ans )
        }
    }
}
