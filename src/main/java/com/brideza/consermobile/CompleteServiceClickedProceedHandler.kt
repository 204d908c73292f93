package com.brideza.consermobile

internal class CompleteServiceClickedProceedHandler(private val outer: CompleteServiceClickedPermissionsCallback)
    : (DialogButton) -> Unit {

    /**
     * Positive adds an image tagged "service" without completing; any other button continues
     * completion.
     */
    override fun invoke(button: DialogButton) {
        if (button == DialogButton.Positive) {
            outer.activity.addImage("service")
        } else {
            // Go on with completing the service
            outer.proceed()
        }
    }
}
