package com.brideza.consermobile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Equipment {
	companion object {
		/**
		 * A blank equipment, with no identity and no fields, to be filled by the caller.
		 */
		fun getEmpty(): Equipment { return Equipment() }
	}

	/**
	 * Excluded from Gson: the date travels as text in _internal_creationDate, and each read builds
	 * a new ConserDate from that string, so the backing field is never returned.
	 */
	@Expose(deserialize = false, serialize = false)
	var _creationDate: ConserDate? = null
		get() = if (_internal_creationDate == null) { null } else {ConserDate(_internal_creationDate!!)}
		set(value) { field = value; _internal_creationDate = value?.getISO8601String() }

	/**
	 * Same pattern as _creationDate, backed by _internal_lastModificationDate.
	 */
	@Expose(deserialize = false, serialize = false)
	var _lastModificationDate: ConserDate? = null
		get() = if (_internal_lastModificationDate == null) { null } else {ConserDate(_internal_lastModificationDate!!)}
		set(value) { field = value; _internal_lastModificationDate = value?.getISO8601String() }

	@SerializedName("!nativeeditor_status") var DHTMLXStatus: String? = null
	@SerializedName("_id") var _id: String? = null
	@SerializedName("id") var ID: Long? = null
	@SerializedName("version") var version: Long? = null
	@SerializedName("customFieldsListValue") var customFieldsListValue: Array<CustomFieldsInEquipment>? = null
	@SerializedName("equipmentTypeID") var equipmentTypeID: String? = null		// ID of the equipment type the equipment refers to
	@SerializedName("customerObjectID") var customerObjectID: String? = null
	@SerializedName("creationDate") var _internal_creationDate: String? = null
	@SerializedName("lastModificationBy") var lastModificationBy: String? = null
	@SerializedName("lastModificationDate") var _internal_lastModificationDate: String? = null

	fun getFieldCount(): Int { return this.customFieldsListValue?.size ?: 0 }

	/**
	 * Matching ignores case. The loop never breaks, so when names repeat the last non-null value
	 * wins. Returns "" when nothing matches.
	 */
	fun getFieldValue(fieldName: String): String {			// return the fieldValue if any
		var result = ""
		for (i in 0 until this.getFieldCount()) {
			if (customFieldsListValue?.get(i)?.controlName?.let { fieldName.compareTo(it, true) == 0 } == true) {
				customFieldsListValue!![i]._controlValue?.let { result =  it }
			}
		}
		return  result
	}

	/**
	 * Only the first case-insensitive match is updated. With no match, a new field is appended.
	 */
	fun setFieldValue(fieldName: String, fieldValue: String) {		// set or create the fieldValue
		var found = false
		for (i in 0 until this.getFieldCount()) {
			if (customFieldsListValue?.get(i)?.controlName?.let { fieldName.compareTo(it, true) == 0 } == true) {
				found = true
				customFieldsListValue!![i]._controlValue = fieldValue
			}
			if (found) break
		}
		if (!found) {
			// fieldName not found on this equipment. Create a new customFieldsInEquipment
			val newField = CustomFieldsInEquipment()
			newField.controlName = fieldName
			newField._controlValue = fieldValue
			if (customFieldsListValue == null) {
				customFieldsListValue = arrayOf(newField)
			}
			else {
			    // Arrays have a fixed size, so appending copies into a list and back into a new
			    // array. Holders of the old array reference keep the old contents.
			    val listCustomFieldInEquipment: ArrayList<CustomFieldsInEquipment> = ArrayList<CustomFieldsInEquipment>()
			    listCustomFieldInEquipment.addAll(customFieldsListValue!!)
			    listCustomFieldInEquipment.add(newField)
                customFieldsListValue = listCustomFieldInEquipment.toTypedArray()
			}
		}
	}

	/**
	 * Same rule as getFieldValue: the last match wins, and "" is returned if there is none.
	 */
	fun getFieldType(fieldName: String): String {		// return fieldType if any
		var result = ""
		for (i in 0 until this.getFieldCount()) {
			if (customFieldsListValue?.get(i)?.controlName?.let { fieldName.compareTo(it, true) == 0 } == true) {
				customFieldsListValue!![i].type?.let { result =  it }
			}
		}
		return  result
	}

	fun setFieldType(fieldName: String, fieldType: String) {		// set the FieldType
		var found = false
		for (i in 0 until this.getFieldCount()) {
			if (customFieldsListValue?.get(i)?.controlName?.let { fieldName.compareTo(it, true) == 0 } == true) {
				found = true
				customFieldsListValue!![i].type = fieldType
			}
			if (found) break
		}
		// the field must already be present on this equipment; unknown names are ignored
	}

	/**
	 * Only source fields with both a name and a non-null value are copied. Fields absent from the
	 * source stay as they are here.
	 */
	fun updateFields(withThisEquipment: Equipment) {
		// update value in fields coming frome the received 'withThisEquipment'
		// if a field does not exist in destination (this Equipment) will be created
		val limit = withThisEquipment.getFieldCount()
		if (withThisEquipment.customFieldsListValue != null) {
			for (i in 0 until limit) {
				withThisEquipment.customFieldsListValue!![i].controlName?.let {
					withThisEquipment.customFieldsListValue!![i]._controlValue?.let { it1 ->
						this.setFieldValue(
							it, it1)
					}
				}

			}
		}
	}
}
