/*
 * Continues the file save chain. After a successful earlier stage it saves added service files
 * starting from the given count; otherwise it reports failure with the count unchanged.
 */
package com.brideza.consermobile

internal class SaveFileChangesCallback(
    private val activity: EditServiceActivity,
    private val completionHandler: (Boolean, Int) -> Unit
) : (Boolean, Int) -> Unit {
    override fun invoke(status: Boolean, modifiedCount: Int) {
        if (status) {
            activity.saveAddedServiceFiles(modifiedCount) { success, count ->
                completionHandler(success, count)
            }
        } else {
            completionHandler(false, modifiedCount)
        }
    }
}
