/*
 * Shows HTML text full screen, either as a read-only viewer or as a rich text editor, depending on
 * the "editingMode" intent extra. onCreate builds the WebView in code and loads a bundled HTML
 * page. When the page reports that it has loaded, loadFinishedFor fills it with the intent's
 * "HTMLContent" or with text restored from the saved state, then enables a two-second timer. Each
 * tick copies the editor's HTML into savedContent, which onSaveInstanceState writes to the Bundle.
 * Leaving in edit mode reads the current HTML and returns it as the "result" extra with RESULT_OK.
 */
package com.brideza.consermobile

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.util.Timer
import java.util.TimerTask

/**
 * Bundle key under which savedContent survives activity recreation.
 */
internal var TEXT_CONTENT = "text_content"

class TextFullScreenActivity : AppCompatActivity(), HTMLLoadFinished {

    /**
     * Also decides the theme, WebView class, loaded page, parent activity and back behaviour.
     */
    var editingMode = false
    /**
     * Stays false until loadFinishedFor has set the page content, so the timer never reads the
     * page before then.
     */
    var startReadingEdits = false
    lateinit var textPlaceholder : WebView
    /**
     * True means the page is filled from the intent; it is cleared when the Bundle held saved
     * text, so restored edits win over the original content.
     */
    var resetWithOriginalValues = true
    var savedContent = ""
    private val readEditsTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {

        // Read before super.onCreate because setTheme only takes effect before the views are
        // created.
        editingMode = intent.getBooleanExtra("editingMode", false)
        if (editingMode) {
            setTheme(R.style.ActivityEditTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_full_screen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = intent.getStringExtra("title")

        val viewid = View.generateViewId()
        // In editing mode a TouchyWebView keeps parent views from taking its touch gestures.
        textPlaceholder = if(editingMode) TouchyWebView(this) else WebView(this)
        textPlaceholder.id = viewid
        // The activity is an HTMLLoadFinished and is handed to the client along with the context.
        textPlaceholder.webViewClient = WebViewClt(this, this, null)
        textPlaceholder.settings.allowFileAccessFromFileURLs = true
        textPlaceholder.settings.javaScriptEnabled = true
        textPlaceholder.isVerticalScrollBarEnabled = true
        textPlaceholder.settings.setSupportZoom(true)
        textPlaceholder.settings.builtInZoomControls = true
        // Text is drawn at 125% of the default size.
        textPlaceholder.settings.textZoom = 125

        if (editingMode) {
            // In edit mode, this view should take all the space in the screen (e.g. inside a ConstraintLayout).
            val constraintSet = ConstraintSet()
            // All four edges are pinned to the parent layout.
            constraintSet.connect(viewid, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            constraintSet.connect(viewid, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet.connect(viewid, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            constraintSet.connect(viewid, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            // The view must be a child of the layout before applyTo, since the constraint set only
            // affects existing children.
            this.findViewById<ConstraintLayout>(R.id.textMainLayout).addView(textPlaceholder)
            constraintSet.applyTo(this.findViewById(R.id.textMainLayout))
            textPlaceholder.loadUrl("file:///android_asset/richtexteditor.html")
        } else {
            // Add this view inside a scroll view
            this.findViewById<ScrollView>(R.id.textScrollView).addView(textPlaceholder)
            textPlaceholder.loadUrl("file:///android_asset/richviewer.html")
        }

        // Read saved content from the Bundle
        if (savedInstanceState != null) {
            // A saved empty string still counts as saved content and turns off the reset to the
            // original values.
            val content = savedInstanceState.getString(TEXT_CONTENT)
            if (content != null) {
                savedContent = content
                resetWithOriginalValues = false
            }
        }

        // Launch a timer to read content from editable views and save in bundle; it ends with the activity
        readEditsTimer.schedule(object : TimerTask() {
            // The Timer thread is not the UI thread, so each tick posts to it before touching the
            // WebView. The first tick runs after 2000 ms, then one every 2000 ms.
            override fun run() {
                this@TextFullScreenActivity.runOnUiThread(java.lang.Runnable {
                    if (startReadingEdits) {
                        getWebViewContent(textPlaceholder) { text ->
                            savedContent = text
                        }
                    }
                })
            }
        }, 2000, 2000)
    }

    override fun onDestroy() {
        // Stops the timer so no tick reaches a destroyed WebView.
        readEditsTimer.cancel()
        super.onDestroy()
    }

    /**
     * Up navigation and back both go through backClicked so edits are returned.
     */
    override fun onNavigateUp(): Boolean {
        backClicked()
        return true
    }

    override fun onBackPressed() {
        backClicked()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backClicked()
                return true
            }
        }
        // Returns true for every item, handled or not.
        super.onOptionsItemSelected(item)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Holds the last polled HTML, which can be up to two seconds behind the editor.
        outState.putString(TEXT_CONTENT, savedContent)
    }

    override fun getSupportParentActivityIntent(): Intent? {
        return parentActivityIntentImpl
    }

    override fun getParentActivityIntent(): Intent? {
        return parentActivityIntentImpl
    }

    /**
     * Builds a new Intent on each call. SINGLE_TOP together with CLEAR_TOP returns to an existing
     * parent instead of stacking a new one.
     */
    val parentActivityIntentImpl: Intent
        get() {
            val parentIntent = if(editingMode) Intent(this, EditServiceActivity::class.java) else Intent(this, ServiceDetailActivity::class.java)
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return parentIntent
        }

    fun backClicked() {
        if (editingMode) {
            // finish runs inside the callback, after the HTML has been read, so the result carries
            // the current text rather than the last timer snapshot.
            getWebViewContent(textPlaceholder) { text ->
                val intent = Intent()
                intent.putExtra("result", text)
                setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            finish()
        }
    }

    override fun loadFinishedFor(whichView: WhichHTMLView?) {
        // When the view finishes loading set its HTML content from the intent or from savedContent
        if(resetWithOriginalValues) {
            // If the extra is absent, the page keeps its bundled content and savedContent stays
            // empty.
            val content = intent.getStringExtra("HTMLContent")
            if (content != null) {
                savedContent = content
                updateWebView(textPlaceholder, content) {}
            }
        } else {
            updateWebView(textPlaceholder, savedContent) {}
        }
        startReadingEdits = true
    }
}
