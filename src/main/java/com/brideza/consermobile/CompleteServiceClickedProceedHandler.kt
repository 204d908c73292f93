/*
 * Answers a dialog about completing a service: Positive starts adding a service image, and any
 * other button continues completion through the permissions callback.
 */
package com.brideza.consermobile

internal class CompleteServiceClickedProceedHandler(private val permissionsCallback: CompleteServiceClickedPermissionsCallback)
    : (DialogButton) -> Unit {

    override fun invoke(button: DialogButton) {
        if (button == DialogButton.Positive) {
            permissionsCallback.activity.addImage("service")
        } else {
            // Go on with completing the service
            permissionsCallback.proceed()
        }
    }
}
