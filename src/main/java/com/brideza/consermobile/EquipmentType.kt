/*
 * Describes an equipment type as Gson reads it: a name and an ordered list of custom field
 * definitions. The index-based getters each read one definition and fall back to a default when
 * the list is null, the index is past its end or the value is missing, so callers can loop up to
 * getFieldCount without checks. The two date properties are backed by ISO 8601 strings in the
 * serialised fields.
 */
package com.brideza.consermobile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EquipmentType {
	/**
	 * Excluded from Gson: a read builds a new ConserDate from _internal_creationDate, and a write
	 * stores the date there as an ISO 8601 string, so only the string is serialised.
	 */
	@Expose(deserialize = false, serialize = false)
	var _creationDate: ConserDate? = null
		get() = if (_internal_creationDate == null) { null } else {ConserDate(_internal_creationDate!!)}
		set(value) { field = value; _internal_creationDate = value?.getISO8601String() }

	@Expose(deserialize = false, serialize = false)
	var _lastModificationDate: ConserDate? = null
		get() = if (_internal_lastModificationDate == null) { null } else {ConserDate(_internal_lastModificationDate!!)}
		set(value) { field = value; _internal_lastModificationDate = value?.getISO8601String() }

	@SerializedName("_id") var _id: String? = null
	@SerializedName("version") var version: Long? = null
	@SerializedName("equipmentType") var equipmentType: String? = null
	@SerializedName("customFieldsList") var customFieldsList: Array<CustomFieldsInEquipmentType>? = null
	@SerializedName("creationDate") var _internal_creationDate: String? = null
	@SerializedName("lastModificationBy") var lastModificationBy: String? = null
	@SerializedName("lastModificationDate") var _internal_lastModificationDate: String? = null

	fun getTypeName(): String {
		return this.equipmentType ?: ""
	}

	fun getFieldCount(): Int { return this.customFieldsList?.size ?: 0 }
	/**
	 * Maps the definition's fieldType text case-insensitively, so "Checkbox" gives eCheckbox;
	 * unknown, missing or out-of-range entries give eUndefined.
	 */
	fun getFieldCodeType(index: Int): eEquipmentFieldType {
		var result = eEquipmentFieldType.eUndefined
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				val resultAsString = customFieldsList!![index].fieldType
				if (resultAsString != null) {
					if (resultAsString.compareTo("label", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eLabel
					}
					else if (resultAsString.compareTo("checkbox", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eCheckbox
					}
					else if (resultAsString.compareTo("calendar", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eCalendar
					}
					else if (resultAsString.compareTo("numeric", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eNumeric
					}
					else if (resultAsString.compareTo("input", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eInput
					}
				}
			}
		}
		return result
	}
	/**
	 * Same mapping as getFieldCodeType, except that "numeric" is not recognised here and yields
	 * eUndefined.
	 */
	fun getFieldType(index: Int): eEquipmentFieldType {
		var result = eEquipmentFieldType.eUndefined
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				val resultAsString = customFieldsList!![index].fieldType
				if (resultAsString != null) {
					if (resultAsString.compareTo("label", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eLabel
					}
					else if (resultAsString.compareTo("checkbox", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eCheckbox
					}
					else if (resultAsString.compareTo("calendar", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eCalendar
					}
					else if (resultAsString.compareTo("input", ignoreCase = true) == 0) {
						result = eEquipmentFieldType.eInput
					}
				}
			}
		}
		return result
	}
	/**
	 * This name is the key that Equipment.getFieldValue matches, case-insensitively, against an
	 * equipment's control names.
	 */
	fun getFieldName(index: Int): String {
		var result = ""
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				customFieldsList!![index].fieldCode?.name?.let { result = it }
			}
		}
		return result
	}
	fun getFieldLabel(index: Int): String {
		var result = ""
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				customFieldsList!![index].fieldCode?.label?.let { result = it }
			}
		}
		return result
	}
	fun getFieldOffsetLeft(index: Int): Int {
		var result = 0
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				customFieldsList!![index].fieldCode?.offsetLeft?.let { result = it }
			}
		}
		return result
	}
	fun getFieldMaxLenght(index: Int): Int {
		// -1 is returned when there is no such entry or it has no maxLength.
		var result = -1
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				customFieldsList!![index].fieldCode?.maxLength?.let { result = it }
			}
		}
		return result
	}
	fun getFieldRequired(index: Int): Boolean {
		var result = false
		if (customFieldsList != null) {
			if (index >= customFieldsList!!.size) {}
			else {
				customFieldsList!![index].fieldCode?._required?.let { result = it }
			}
		}
		return result
	}
	/**
	 * Also null when the list is null or the index is past its end.
	 */
	fun getFieldUserData(index: Int): UserDataInCustomFields? {
		var result: UserDataInCustomFields? = null
		if (customFieldsList == null) return  result
		if (index >= customFieldsList!!.size) { return result }
		// The result is null when fieldCode or userdata is null.
		result = customFieldsList!![index].fieldCode?.userdata
		return result
	}
}
