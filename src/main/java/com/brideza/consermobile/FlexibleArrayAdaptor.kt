package com.brideza.consermobile

import android.content.Context
import android.widget.ArrayAdapter

/**
 * ArrayAdapter over a row layout whose root is a TextView. With displayAll 0 only the first item
 * is shown; any other value shows every item.
 */
class FlexibleArrayAdaptor<T>(context: Context, resource: Int, objects: List<T>, private val displayAll: Int)
    : ArrayAdapter<T>(context, resource, objects) {

    override fun getCount(): Int {
        return if (displayAll == 0) minOf(super.getCount(), 1) else super.getCount()
    }
}
