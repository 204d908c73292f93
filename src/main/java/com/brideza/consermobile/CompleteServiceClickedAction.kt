/*
 * Completes a service through the activity's confirmed status change, then, under a progress
 * indicator, checks for a following service and lets the user open it, open and start it, or stay.
 * A failed change shows a prompt to reload the service instead.
 */
package com.brideza.consermobile

/**
 * Marks the service as completed once the user goes on with completing it
 */
internal class CompleteServiceClickedAction(private val activity: ServiceDetailActivity) : () -> Unit {

    override fun invoke() {
        activity.changeServiceStatus(
            activity.getString(R.string.title_complete_service),
            activity.getString(R.string.question_complete_service),
            ServiceCallState.eCompleted) {
            serviceMarkedAsCompleted ->
            if (serviceMarkedAsCompleted) {

                // Check if there is a service after this one
                activity.startActivityProgress {
                    // The progress indicator is stopped before any dialog or redraw, whichever
                    // branch is taken.
                    activity.isThereServiceAfterThisOne { serviceAfter ->
                        activity.stopActivityProgress {
                            // With no following service, no prompt is shown and the completed
                            // service is redrawn.
                            if (serviceAfter) {
                                App.displayDialog(
                                    activity.getString(R.string.title_more_services),
                                    activity.getString(R.string.message_more_services),
                                    activity.getString(R.string.open_next_service_option),
                                    activity.getString(R.string.stay_in_service_option),
                                    activity.getString(R.string.open_and_start_next_service_option)) { action ->
                                    if (action == DialogButton.Positive) { // Open next service
                                        // Positive sets open-next without start and closes this
                                        // screen; Neutral below sets both flags and also closes
                                        // it.
                                        DataSource.setOpenNextService(true, false)
                                        activity.finish()
                                    } else if (action == DialogButton.Neutral) {
                                        DataSource.setOpenNextService(true, true)
                                        activity.finish()
                                    } else {
                                        // Any other button clears both flags and redraws the now
                                        // completed service in place.
                                        DataSource.setOpenNextService(false, false)
                                        activity.displayService()
                                    }
                                }
                            } else
                                activity.displayService()
                        }
                    }
                }

            } else
                App.displayDialog(
                    activity.getString(R.string.title_cannot_change_state),
                    activity.getString(R.string.need_to_reload_service),
                    "Ok", null, null) {

                }
        }
    }
}
