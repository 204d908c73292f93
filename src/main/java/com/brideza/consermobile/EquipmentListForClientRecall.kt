/*
 * Packages a client's equipment-list request as a no-argument function that reissues it with the
 * same handler.
 */
package com.brideza.consermobile

class EquipmentListForClientRecall(private val customerObjectID: String, private val completionHandler: (Boolean, Array<Equipment?>?) -> Unit): (() -> Unit) {
    override fun invoke() {
        DataSource.getEquipmentListForClient(customerObjectID, completionHandler)
    }
}
