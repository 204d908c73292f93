/*
 * Dialog click listener that takes no action for any button index.
 */
package com.brideza.consermobile

import android.content.DialogInterface

internal object LocationAlertCancelListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface?, which: Int) {
	}
}
