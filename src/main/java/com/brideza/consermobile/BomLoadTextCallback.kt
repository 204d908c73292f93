/*
 * Stores the loaded materials text as both the original and the saved value, so the two start
 * equal, then marks the materials load finished.
 */
package com.brideza.consermobile

class BomLoadTextCallback (loadAction: BomLoadAction): (String) -> Unit {
    val loadAction = loadAction
    override fun invoke(text: String) {
        loadAction.activity.bomOriginalValue = text
        loadAction.activity.bomSavedValue = text
        loadAction.activity.setLoadFinishedForBOM(true)
    }
}
