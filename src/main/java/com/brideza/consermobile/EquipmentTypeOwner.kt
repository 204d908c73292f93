/*
 * Supplies the equipment type for a list position, or null.
 */
package com.brideza.consermobile

interface EquipmentTypeOwner {
	fun getEquipmentTypeAt(index: Int): EquipmentType?
}
