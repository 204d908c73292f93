package com.brideza.consermobile

/**
 * Loads the service by ID and hands the result to an OpenServiceReadOnlyCallback built around this object.
 */
class OpenServiceReadOnly(val activity: ServiceDetailActivity,
                          val serviceID: String) : () -> Unit {
        override fun invoke() {
            DataSource.getServiceByID(serviceID,
                    OpenServiceReadOnlyCallback(this))
        }
    }
