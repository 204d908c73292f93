/*
 * Packages a service lookup by ID as a no-argument function that reissues it with the same
 * handler.
 */
package com.brideza.consermobile

class ServiceByIdRecall(private val _id: String, private val completionHandler: (Boolean, Service?) -> Unit): (() -> Unit)
{
    override fun invoke() {
        DataSource.getServiceByID(_id, completionHandler)
    }
}
