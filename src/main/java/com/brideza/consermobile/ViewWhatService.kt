package com.brideza.consermobile

/**
 * Which services the list shows. The values are stored in ViewEmployee.view_what_service and
 * passed in intents, so they must not change.
 */
enum class ViewWhatService(val value: Int) {
    assignedToMe(0),
    unassigned(1),
    unassignedPreferred(2),
    assignedToEmployee(3);

    companion object {
        /**
         * Unknown stored values fall back to assignedToMe.
         */
        fun fromInt(value: Int): ViewWhatService = when (value) {
            0 -> assignedToMe
            1 -> unassigned
            2 -> unassignedPreferred
            3 -> assignedToEmployee
            else -> assignedToMe
        }
    }
}
