/*
 * Stores the service's equipment, collects each distinct equipment type ID and requests those
 * types, leaving the pairing to EquipmentTypesCallback. When no item has a type ID, it shows an
 * empty equipment list instead.
 */
package com.brideza.consermobile

class EquipmentListCallback(val activity: ServiceDetailActivity) : (Boolean, Array<Equipment?>?) -> Unit {
        override fun invoke(success: Boolean, pData: Array<Equipment?>?) {
            val equipmentTypeIDs = ArrayList<String>()
            activity.equipmentList = pData.orEmpty().filterNotNull().toCollection(ArrayList<Equipment>())
            activity.equipmentTypeList = ArrayList<EquipmentType>()
            for (equipment in activity.equipmentList) {
                val equipmentTypeID = equipment.equipmentTypeID
                // The contains check keeps each type ID once, so a type shared by several items is
                // requested only once.
                if(equipmentTypeID != null  &&  !equipmentTypeIDs.contains(equipmentTypeID)) {
                    equipmentTypeIDs.add(equipmentTypeID)
                }
            }
            if(equipmentTypeIDs.isNotEmpty()) {
                DataSource.getEquipmentTypeListFor(equipmentTypeIDs.toTypedArray(), EquipmentTypesCallback(this))
            }
            else {
                // With no type IDs the list is emptied, so equipment lacking a type is not shown.
                activity.equipmentList = ArrayList()
                activity.equipmentAdapter.readOnlyActivity = activity.isServiceReadOnly()
                activity.equipmentAdapter.updateData(activity.equipmentList)
            }
        }
    }
