package com.brideza.consermobile

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File

/**
 * Holds the one Volley RequestQueue of the process, built from the application context as
 * Volley.newRequestQueue builds it: a disk cache in the cache folder and Volley's default stack
 * (HurlStack, over HttpURLConnection), so the JVM CookieHandler that ConSerApp installs carries the
 * session cookie on every request. The queue is built here rather than through the Volley class,
 * whose fallback to the Apache HTTP client needs classes that newer Android versions lack.
 */
class VolleySingleton private constructor(context: Context) {

    private val requestQueue: RequestQueue = RequestQueue(
        DiskBasedCache(File(context.applicationContext.cacheDir, "volley")),
        BasicNetwork(HurlStack())
    ).apply { start() }

    companion object {
        @Volatile
        private var INSTANCE: VolleySingleton? = null

        /**
         * Returns the shared instance, building it on first use; later calls ignore context.
         */
        fun getInstance(context: Context): VolleySingleton {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VolleySingleton(context).also { INSTANCE = it }
            }
        }
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }
}
