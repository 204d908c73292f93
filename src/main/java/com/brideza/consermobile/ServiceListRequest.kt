/*
 * Binds from, to and timeShift to a DataSource.getServiceList call as a no-argument function, the
 * same type as a handler's retry lambda.
 */
package com.brideza.consermobile

class ServiceListRequest(private val from: String, private val to: String, private val timeShift: String, private val completionHandler:(Boolean, ArrayList<Service?>?) -> Unit) : Function0<Unit> {
    override fun invoke() {
        DataSource.getServiceList(from, to, timeShift, completionHandler)
    }
}
