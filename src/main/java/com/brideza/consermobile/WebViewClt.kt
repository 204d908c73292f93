package com.brideza.consermobile

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Tells the listener which view has finished loading its page, so the content can be pushed in.
 * Links stay inside the web view.
 */
class WebViewClt(context: Context, private val listener: HTMLLoadFinished, private val whichView: WhichHTMLView?) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        listener.loadFinishedFor(whichView)
    }
}
