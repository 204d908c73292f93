/*
 * Packages a service-history request for one client as a no-argument function; its handler takes
 * an ArrayList rather than an array.
 */
package com.brideza.consermobile

class ServiceHistoryRecall( private val clientID: String, private val completionHandler: (Boolean, ArrayList<Service?>?) -> Unit)
    : () -> Unit
{
    override fun invoke() {
        DataSource.getServiceHistory(clientID, completionHandler)
    }
}
