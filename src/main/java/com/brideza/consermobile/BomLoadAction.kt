/*
 * Starts reading the materials placeholder's web view text and hands the result to
 * BomLoadTextCallback.
 */
package com.brideza.consermobile

class BomLoadAction (activity: EditServiceActivity): () -> Unit {
    val activity = activity
    override fun invoke() {
        getWebViewContent(activity.materialPlaceholder, BomLoadTextCallback(this))
    }
}
