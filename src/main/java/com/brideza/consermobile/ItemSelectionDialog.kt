/*
 * Shows a modal picker dialog whose spinner lists labels that loadValueCallback supplies
 * asynchronously, with an optional filter switch that reloads the list. show first reloads the
 * parallel itemList and itemLabels, then builds the dialog on the UI thread and preselects an
 * entry through previousValueComp. Toggling the switch stores its state, reloads and refreshes the
 * adapter bound to itemLabels. The positive button passes the switch state to saveFilterState, and
 * only after that completes does it dismiss the dialog and report the chosen ID and label.
 */
package com.brideza.consermobile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ItemSelectionDialog(var dialogTitle: String, var dialogMessage: String, var switchTitle: String) {
    private var itemList = ArrayList<Pair<String, String>>() // Uses pair of values, the first is the ID and the second the label
    private var itemLabels = ArrayList<String>()
    var filterSwitchVisible = true
    var filterSwitchChecked = false
    var loadValueCallback: (Boolean, (ArrayList<Pair<String, String>>) -> Unit) -> Unit = {_, _ -> }
    var previousValueComp: (String) -> Boolean = {_ -> false}
    /**
     * By default the completion runs at once, so a selection is not held up when no saver is set.
     */
    var saveFilterState: (Boolean, () -> Unit) -> Unit = this::dummySaveFilterState
    private var customDialog: AlertDialog? = null

    private fun dummySaveFilterState(filterValue: Boolean, completionHandler: () -> Unit) {
        completionHandler()
    }

    /**
     * Both lists are emptied before the loader is asked, so the labels stay empty until the
     * callback answers. The callback then replaces itemList and appends each pair's label, which
     * keeps the indexes of the two lists aligned.
     */
    internal fun reloadValues(completionHandler: () -> Unit) {
        itemList.clear()
        itemLabels.clear()
        loadValueCallback(filterSwitchChecked) {newItemList ->
            itemList = newItemList
            newItemList.forEach {itemLabels.add(it.second)}
            completionHandler()
        }
    }

    fun hideFilterSwitch() {
        filterSwitchVisible = false
    }

    fun show(currentActivity: Activity, completionHandler: (evt: DialogButton, value: String, label: String) -> Unit) {
        reloadValues {
            // The loader may answer on another thread, so all view work is posted to the UI
            // thread.
            currentActivity.runOnUiThread {
                val builder = AlertDialog.Builder(currentActivity)
                val inflater = LayoutInflater.from(currentActivity)
                val dialogView = inflater.inflate(R.layout.dialog_picker, null)

                val spinner = dialogView.findViewById<Spinner>(R.id.valuesSpinner)

                // Selects the last item the previous value comparison matches
                val setSpinnerValue = {
                    var posValue = 0
                    itemLabels.forEachIndexed {index, item ->
                        if (previousValueComp(item)) {
                            // With labels A, B, A and a comparison that matches A, posValue ends
                            // at 2. With no match it stays 0.
                            posValue = index
                        }
                    }
                    if (itemLabels.isNotEmpty()) {
                        spinner.setSelection(posValue)
                    }
                }

                dialogView.findViewById<TextView>(R.id.title).text = dialogTitle
                dialogView.findViewById<TextView>(R.id.description).text = dialogMessage

                // The adapter wraps itemLabels itself, which is why reloadValues clears and
                // refills that list rather than replacing it.
                val adapter = ArrayAdapter(currentActivity, android.R.layout.simple_spinner_item, itemLabels)
                adapter.setNotifyOnChange(true)

                spinner.adapter = adapter
                val filterSwitch = dialogView.findViewById<Switch>(R.id.filterSwitch)
                filterSwitch.text = switchTitle
                filterSwitch.isChecked = filterSwitchChecked
                filterSwitch.setOnCheckedChangeListener { _, isChecked ->
                    filterSwitchChecked = isChecked
                    reloadValues {
                        currentActivity.runOnUiThread {
                            // The labels were refilled behind the adapter's back, so it is told
                            // to show them.
                            adapter.notifyDataSetChanged()
                            // A selection needs at least one entry, because the positive handler
                            // indexes itemList by the spinner position.
                            customDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let { it.isEnabled = itemLabels.isNotEmpty() }
                            setSpinnerValue()
                        }
                    }
                }

                if (!filterSwitchVisible) {
                    filterSwitch.visibility = View.INVISIBLE
                }

                builder.setView(dialogView)

                builder.setCancelable(false)

                // These empty handlers only make the buttons appear. The real listeners are
                // attached after show, once getButton returns the buttons, so a tap no longer
                // dismisses the dialog on its own.
                builder.setPositiveButton(currentActivity.getString(R.string.select)) { _, _ -> }
                builder.setNegativeButton(currentActivity.getString(R.string.cancel)) { _, _ -> }

                customDialog = builder.create()
                customDialog?.show()

                customDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    val selectedItem = itemList[spinner.selectedItemPosition]
                    fun dismissAndCallback() {
                        customDialog?.dismiss()
                        completionHandler(DialogButton.Positive,selectedItem.first, selectedItem.second)
                    }
                    // Dismissal waits until the filter state has been saved, and that completion
                    // may arrive off the UI thread.
                    saveFilterState(filterSwitchChecked) {
                        currentActivity.runOnUiThread {
                            dismissAndCallback()
                        }
                    }
                }

                customDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.let {it.isEnabled = itemLabels.isNotEmpty()}
                customDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
                    customDialog?.dismiss()
                    completionHandler(DialogButton.Negative, "", "")
                }

                setSpinnerValue()
            }
        }
    }
}
