/*
 * Sets a service's status and, only if that succeeds, fetches the service again so both the
 * activity and DataSource hold the returned copy; completionHandler gets true only when both calls
 * succeed.
 */
package com.brideza.consermobile

import kotlin.jvm.internal.Ref

internal class ChangeServiceStatusAction(
    private val activity: ServiceDetailActivity,
    private val status: ServiceCallState,
    private val serviceID: Ref.LongRef,
    private val serviceIdRef: Ref.ObjectRef<String>,
    private val completionHandler: (Boolean) -> Unit)
    : () -> Unit {

    override fun invoke() {
        // The refs are read when invoked, not when constructed, so values stored in them after
        // construction are the ones used.
        DataSource.setServiceStatus(status, serviceID.element) { serviceStatusSet ->
            if (serviceStatusSet) {
                DataSource.getServiceByID(serviceIdRef.element) {
                    success, service ->
                    if (success) {
                        activity.serviceOriginalValues = service!!
                        DataSource.updateCurrentServiceWithEdits(service)
                        completionHandler(true)
                    } else
                        completionHandler(false)
                }
            } else
                completionHandler(false)
        }
    }
}
