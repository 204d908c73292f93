/*
 * Lists equipments in a RecyclerView, showing for each one its type name and at most the first two
 * fields of its type, and opens the detail screen when a row is tapped. Types come from the owner
 * at the same position as the equipment. A tap hands the row's equipment and type to the detail
 * screen through DataSource.pushCurrentEquipment before starting it.
 */
package com.brideza.consermobile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EquipmentRecyclerAdapter (private var equipments: ArrayList<Equipment>, private val equipmentTypeOwner: EquipmentTypeOwner)
	: RecyclerView.Adapter<EquipmentRecyclerAdapter.EquipmentHolder>() {
	/**
	 * Copied into each holder when a row is bound, and passed to the detail screen as its
	 * "readOnlyActivity" extra.
	 */
	var readOnlyActivity: Boolean = false
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipmentHolder {
		val v = parent.inflate(R.layout.equipmentlist_item_row,false)
		return EquipmentHolder(v)
	}

	override fun getItemCount() = equipments.size

	override fun onBindViewHolder(holder: EquipmentHolder, position: Int) {
		val equipment = equipments[position]
		val equipmentType = equipmentTypeOwner.getEquipmentTypeAt(position)
		// When the owner has no type for this position, the holder is not bound and keeps whatever
		// it showed before.
		if (equipmentType != null) {
			holder.bindEquipment(equipment, equipmentType)
			holder.setAttributes(this.readOnlyActivity)
		}
	}

	/**
	 * Replaces the whole list and redraws every row.
	 */
	fun updateData(newEquipment: ArrayList<Equipment>) {
		this.equipments = newEquipment
		this.notifyDataSetChanged()
	}

	class EquipmentHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
		private var view: View = v
		private var equipment: Equipment? = null
		private var equipmentType: EquipmentType? = null
		var readOnlyActivity: Boolean = false

		init {
			v.setOnClickListener(this)
		}

		fun setAttributes (roActivity: Boolean) {
			this.readOnlyActivity = roActivity
		}

		override fun onClick(v: View) {
			val context = itemView.context
			// The detail screen reads the equipment from DataSource, not from the intent.
			DataSource.pushCurrentEquipment(equipment, equipmentType)
            val activityName = EquipmentDetailActivity::class.java
			// passing data
			val showDetailActivityIntent = Intent(context, activityName)
			showDetailActivityIntent.putExtra("readOnlyActivity", this.readOnlyActivity)
			context.startActivity(showDetailActivityIntent)
		}

		fun bindEquipment(equipment: Equipment, equipmentType: EquipmentType) {
			this.equipment = equipment
			this.equipmentType = equipmentType
			val line1Label = view.findViewById<TextView>(R.id.line1Label)
			line1Label.text = equipmentType.getTypeName()
			val line1Value = view.findViewById<TextView>(R.id.line1Value)
			line1Value.text = ""
			var crlLabel: TextView?
			var crlValue: TextView?
			for (i in 0..2) {
				when (i) {
					0 -> {
						crlLabel = view.findViewById(R.id.line2Label)
						crlValue = view.findViewById(R.id.line2Value)
					}
					1 -> {
						crlLabel = view.findViewById(R.id.line3Label)
						crlValue = view.findViewById(R.id.line3Value)
					}
					else -> {
						crlLabel = null
						crlValue = null
					}
				}
				crlLabel?.text = ""
				crlValue?.text = ""
				if (equipmentType.getFieldCount() > i) {
					val fieldCodeType = equipmentType.getFieldCodeType(i)
					val fieldName = equipmentType.getFieldName(i)
					val fieldLabel = equipmentType.getFieldLabel(i)
					val fieldValue = equipment.getFieldValue(fieldName)
					crlLabel?.text = fieldLabel
					if (fieldCodeType != eEquipmentFieldType.eLabel) {
						if (!fieldLabel.endsWith(":")) {crlLabel?.text = fieldLabel + ":"}
						if (fieldCodeType == eEquipmentFieldType.eCheckbox) {
							// A checkbox value appears as a box character, shown checked only for
							// exactly "1".
							var cBoxValue = gUnicodeBox
							if (fieldValue.compareTo("1") == 0) cBoxValue = gUnicodeBoxChecked
							crlValue?.text = cBoxValue
						} else if (fieldCodeType == eEquipmentFieldType.eCalendar) {
							if (fieldValue.length > 0) crlValue?.text = ConserDate(fieldValue).getDateAsString(App.preferences.prefDateFormat)
						} else { crlValue?.text = fieldValue}
					}
				}
			}
		}
	}
}
