/*
 * Runs when the service list screen resumes. It reloads the list and reads preferences, then
 * refreshes the title bar on the UI thread. If the data source asks for it, it also opens the
 * service that follows the one just viewed. The previous service is popped from the data source
 * and the next one is pushed before the detail screen starts.
 */
package com.brideza.consermobile

import android.content.Intent
import kotlinx.coroutines.GlobalScope

internal class ServiceListActivityOnResumeAction(private val activity: ServiceListActivity) :
    () -> Unit {
    override fun invoke() {
        activity.reloadServiceList {
            LocalStorage.getPreferences(GlobalScope, App.preferences) { _ ->
                activity.runOnUiThread {
                    activity.updateTitleBar()

                    // Open the service that follows the one just closed in the list
                    if (DataSource.getNextServiceToOpen().first == true) {
                        val prevService = DataSource.popCurrentService()
                        if (prevService.first != null) {
                            val prevServiceID = prevService.first!!._id
                            if (prevServiceID != null) {
                                var nextService: Service? = null
                                var moreNext = false
                                // The scan keeps going after a match, so if ids are duplicated the
                                // last match wins. For example, with five services and the
                                // previous one at index 2, index 3 opens and moreNext is true
                                // because 5 > 4. If the previous service is last, nothing opens.
                                for (i in 0 until activity.serviceList.size) {
                                    val tempServiceID = activity.serviceList[i]._id
                                    if (tempServiceID != null) {
                                        if (tempServiceID == prevServiceID) {
                                            if (activity.serviceList.size > i + 1) {
                                                nextService = activity.serviceList[i + 1]
                                                moreNext = activity.serviceList.size > i + 2
                                            }
                                        }
                                    }
                                }
                                if (nextService != null) {
                                    val intent = Intent(activity, ServiceDetailActivity::class.java)
                                    DataSource.pushCurrentService(nextService, moreNext)
                                    activity.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
