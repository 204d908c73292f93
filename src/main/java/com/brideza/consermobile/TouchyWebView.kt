/*
 * A WebView that, on every touch, asks its parent views not to intercept the event stream, so the
 * editor keeps its own gestures.
 */
package com.brideza.consermobile

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

class TouchyWebView(context: Context?) : WebView(context!!) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }
}
