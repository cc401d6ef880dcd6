/*
 * Shows one web page in a WebView, titled from EXTRA_LABEL and loaded from EXTRA_URL. The
 * companion factories build intents for the privacy policy and hdhq pages; only the privacy intent
 * sets EXTRA_LOCK_URL_NAVIGATE, which makes link taps inside the page do nothing.
 */
package tw.welvivel.covid19.quarantine.activity.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_web_view.*

import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.BaseActivity

class WebViewActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_LABEL = "EXTRA_LABEL"
        const val EXTRA_LOCK_URL_NAVIGATE = "EXTRA_LOCK_NAVIGATE"

        fun getPrivacyIntent(context: Context) = Intent(context, WebViewActivity::class.java).apply {
            putExtra(EXTRA_URL, context.getString(R.string.url_privacy_policy))
            putExtra(EXTRA_LABEL, context.getString(R.string.menu_privacy))
            putExtra(EXTRA_LOCK_URL_NAVIGATE, true)
        }

        fun getHdhqIntent(context: Context) = Intent(context, WebViewActivity::class.java).apply {
            putExtra(EXTRA_URL, context.getString(R.string.url_hdhq))
            putExtra(EXTRA_LABEL, context.getString(R.string.menu_hdhq))
        }
    }

    /**
     * Read once in onCreate; a missing extra gives false, so intents from getHdhqIntent allow
     * following links.
     */
    var lockNavigate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(toolbar)

        // header
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_LABEL)

        lockNavigate = intent.getBooleanExtra(EXTRA_LOCK_URL_NAVIGATE, false)

        // webView
        webView.webViewClient = object : WebViewClient() {
            // Always returns true, so the WebView never follows a link itself: when unlocked the
            // link is loaded into this same view, when locked the tap is dropped and the page
            // stays.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!lockNavigate) {
                    view?.loadUrl(url)
                }
                return true
            }
        }
        // The first load goes straight through loadUrl and not through shouldOverrideUrlLoading,
        // so the lock never blocks the starting page.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves like Back, returning to the screen that opened this page.
        onBackPressed()
        return true
    }
}
