package com.brideza.consermobile

import android.webkit.WebView

/**
 * Shared property accessible by every activity
 */

public var worksheetBackupWebView : WebView? = null
public var signatureBackupWebView : WebView? = null

/**
 * Starts null, and any activity can read or replace it.
 */
public var savedVersion = null as Long?
private var WORKSHEET_SAVED_CONTENT : String = "worksheet_saved_content"
