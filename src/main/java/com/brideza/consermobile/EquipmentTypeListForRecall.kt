/*
 * Packages an equipment-type lookup for a set of IDs as a no-argument function that reissues it
 * with the same handler.
 */
package com.brideza.consermobile

class EquipmentTypeListForRecall(private val equipmentTypeIDs: Array<String>, private val completionHandler: (Boolean, Array<EquipmentType?>?) -> Unit): (() -> Unit) {
    override fun invoke() {
        DataSource.getEquipmentTypeListFor(equipmentTypeIDs, completionHandler)
    }
}
