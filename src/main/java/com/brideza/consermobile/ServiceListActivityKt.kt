@file:JvmName("ServiceListActivityKt")

package com.brideza.consermobile

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import java.lang.reflect.Field

// reads the hidden show-as-action flags of the menu item by reflection
val MenuItem.showAsAction: Int
    get() {
        // getDeclaredField searches only the runtime class itself, so a subclass lacking this
        // field throws.
        val f: Field = javaClass.getDeclaredField("mShowAsAction")
        f.isAccessible = true
        return f.getInt(this)
    }


/**
 * Defaults to not attaching, as RecyclerView item views must not be attached here.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
