/*
 * Matches each equipment item to its fetched type and appends that type, so equipmentTypeList
 * lines up index by index with equipmentList. It then refreshes the adapter with the service's
 * read-only state.
 */
package com.brideza.consermobile

class EquipmentTypesCallback(private val owner: EquipmentListCallback) : (Boolean, Array<EquipmentType?>?) -> Unit {
        override fun invoke(success: Boolean, pTypeData: Array<EquipmentType?>?) {
            var i = 0
            // The index only advances on a match, because removeAt shifts the next item into slot
            // i.
            while(i < owner.activity.equipmentList.size) {
                val typeIndex = pTypeData.orEmpty().indexOfFirst { equipmentType -> equipmentType?._id == owner.activity.equipmentList[i].equipmentTypeID }
                if(typeIndex >= 0) {
                    owner.activity.equipmentTypeList.add(pTypeData!![typeIndex]!!)
                    ++i
                }
                else {
                    // Equipment whose type was not returned is dropped.
                    owner.activity.equipmentList.removeAt(i)
                }
            }
            owner.activity.equipmentAdapter.readOnlyActivity = owner.activity.isServiceReadOnly()
            owner.activity.equipmentAdapter.updateData(owner.activity.equipmentList)
        }
    }
