/*
 * Defaults the adapter overrides: clicks enabled, with the assignedToMe view mode.
 */
package com.brideza.consermobile

interface ServiceUIState {
    fun isClickEnabled(): Boolean {return true}
    fun viewWhat(): ViewWhatService {return ViewWhatService.assignedToMe}
}
