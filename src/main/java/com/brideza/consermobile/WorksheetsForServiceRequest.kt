/*
 * Binds a customer object id to DataSource.getWorksheetsForService as a no-argument call, matching
 * a handler's retry lambda type.
 */
package com.brideza.consermobile

class WorksheetsForServiceRequest(private val customerObjectID: String, private val completionHandler:(Boolean, Array<Worksheet?>?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        DataSource.getWorksheetsForService(customerObjectID, completionHandler)
    }
}
