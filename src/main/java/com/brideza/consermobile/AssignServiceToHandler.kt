/*
 * Handles the result of assigning a service to an employee: on failure it shows an error dialog,
 * and on success it records the employee, reloads the service by its id and redraws the detail
 * screen.
 */
package com.brideza.consermobile

internal class AssignServiceToHandler(private val activity: ServiceDetailActivity, private val employeeID: String) : (Boolean, Int) -> Unit {
    override fun invoke(serviceWasAssigned: Boolean, error: Int) {
        if (!serviceWasAssigned) {
            // Error code 404 maps to the service-deleted message; any other code gets the generic
            // try-later text.
            val errorMessage = if (error == 404) activity.getString(R.string.error_service_deleted) else activity.getString(R.string.error_try_later)
            App.displayDialog(activity.getString(R.string.title_assign_error), errorMessage,
                activity.getString(R.string.cancel), null, null) {

                }
        } else {
            activity.serviceOriginalValues.employeeObjectID = employeeID
            // If the service has no id, nothing is reloaded or redrawn.
            activity.serviceOriginalValues._id?.let { serviceId ->
                DataSource.getServiceByID(serviceId) {
                    success, service ->

                    if (success) {
                        // Update the values that we have
                        activity.serviceOriginalValues = service!!
                        DataSource.updateCurrentServiceWithEdits(service)

                        activity.hasServiceAfterThisOne = false
                        activity.displayService()
                        activity.updateStatusButton()
                    }
                }
            }
        }
    }

}
