// Stand-in for the unserved library com.jcloquell:androidsecurestorage: only the calls the app makes.
package com.jcloquell.androidsecurestorage

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps each object as JSON (Gson) under its key, in the app's private SharedPreferences.
 */
class SecureStorage(context: Context) {

    private val preferences = context.getSharedPreferences("SecureStorage", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun storeObject(key: String, obj: Any) {
        preferences.edit().putString(key, gson.toJson(obj)).apply()
    }

    /**
     * Null when nothing is stored under key.
     */
    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val json = preferences.getString(key, null) ?: return null
        return gson.fromJson(json, clazz)
    }
}
