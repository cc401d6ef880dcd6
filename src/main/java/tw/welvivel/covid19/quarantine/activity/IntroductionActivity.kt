/*
 * Shows a swipeable series of three intro pages with a dots indicator. When the activity is
 * started with EXTRA_SHOULD_LOGIN set to true, it also prepares a privacy-policy step before
 * registration. In that mode the toolbar is hidden, and the policy is loaded into a web view that
 * blocks the page's own navigation. The button is enabled once the reader scrolls to the bottom
 * and then opens RegisterActivity. ViewPagerAdapter receives the page data, this activity and the
 * flag. showPrivacyPolicy swaps the pager and dots for the policy views.
 */
package tw.welvivel.covid19.quarantine.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import kotlinx.android.synthetic.main.activity_introduction.*
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.helper.CustomWebView

class IntroductionActivity : BaseActivity() {

    /**
     * The array order is the order of the pages and their dots.
     */
    private val introductionsGuarantine = arrayOf(
        Introduction(
            R.string.introduction_integration_title,
            R.string.introduction_integration_description,
            R.drawable.introduction_integration
        ),
        Introduction(
            R.string.introduction_gps_title,
            R.string.introduction_gps_description,
            R.drawable.introduction_gps
        ),
        Introduction(
            R.string.introduction_convenience_title,
            R.string.introduction_convenience_description,
            R.drawable.introduction_convenience
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val shouldLogin = intent.getBooleanExtra(EXTRA_SHOULD_LOGIN, false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (shouldLogin) {
            supportActionBar?.hide()
            // Keep the privacy policy page from navigating anywhere else
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning true cancels every navigation the loaded page tries, such as link
                    // taps.
                    return true
                }
            }
            webView.loadUrl(getString(R.string.url_privacy_policy))

            webView.setOnBottomReachedListener(object :CustomWebView.OnBottomReachedListener{
                override fun onBottomReached(v: View?) {
                    // Nothing here disables the button again, so it stays enabled after the bottom
                    // has been reached once.
                    button.isEnabled = true
                }
            },10)

            button.setOnClickListener {
                val intent = Intent(this, RegisterActivity::class.java)
                startActivity(intent)
            }
        }

        viewPager.adapter = ViewPagerAdapter(R.layout.introduction_page, introductionsGuarantine, this, shouldLogin)
        // The indicator is attached after the adapter is set, so it can read the pages from it.
        dotsIndicator.setViewPager(viewPager)
    }

    /**
     * The web view and button are set up only in login mode. Called otherwise, this reveals a web
     * view with no page loaded and a button with no click handler.
     */
    fun showPrivacyPolicy() {
        viewPager.visibility = View.INVISIBLE
        dotsIndicator.visibility = View.INVISIBLE
        textView.visibility = View.VISIBLE
        webView.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_SHOULD_LOGIN = "EXTRA_SHOULD_LOGIN"
    }

}
