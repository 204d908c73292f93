package com.brideza.consermobile

import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope

/*
 * UpdateEmployeesCacheResponseHandler
 * Handles the response to an HTTP request to update the employee cache.
 *
 * @param gson Gson instance.
 * @param recallUpdateEmployeesCache Function to run an HTTP request to update the employee cache.
 * @param completionHandler An HTTP completionHandler.
 * @property gson Gson instance.
 * @property recallUpdateEmployeesCache Function to run an HTTP request to update the employee cache.
 * @property completionHandler An HTTP completionHandler.
 */
class UpdateEmployeesCacheResponseHandler(
    private val gson: Gson,
    private val recallUpdateEmployeesCache: UpdateEmployeesCacheRetry,
    private val completionHandler: (Boolean) -> Unit
) : (Int, String) -> Unit
{
    /*
     * Handles the response to an HTTP request to update the employee cache.
     *
     * @param responseCode HTTP response code.
     * @param pRetValue HTTP response body
     */
    override fun invoke(responseCode: Int, pRetValue: String)
    {
        var completed = true
        var success = false

        if (responseCode == 200)
        {
            try
            {
                // Parse JSON and build the cache
                val cache: MutableList<AssignableEmployee> = mutableListOf()

                // A parse or conversion failure lands in the empty catch and reports false, and
                // the cache update below is skipped.
                val contentArray = gson.fromJson(pRetValue, Array<AssignableEmployeeGSON>::class.java)

                for (content: AssignableEmployeeGSON in contentArray)
                {
                    // A missing userObjectID is stored as an empty string.
                    var userObjectID: String = content.userObjectID ?: ""

                    // The mobile flag starts at 0 and becomes 1 only for mobile employees.
                    val cacheRecord = AssignableEmployee(content._id, content.name, 0, content.userName, userObjectID)

                    if (content.isMobile)
                        cacheRecord.isMobile = 1

                    cache.add(cacheRecord)
                }

                // Stores the employees in the local cache
                LocalStorage.updateEmployeesCache(GlobalScope, cache)

                // Set only after the cache has been handed to LocalStorage.
                success = true
            }
            catch (e: Exception) { }
        }
        else if (responseCode == 401)
        {
            // On 401 the caller is not answered here; the result is left to the retry handed to
            // authenticate.
            completed = false

            authenticate(this.recallUpdateEmployeesCache)
        }

        if (completed)
            this.completionHandler(success)
    }
}
