/*
 * Checks IntroductionActivity in both modes chosen by EXTRA_SHOULD_LOGIN. With sign-in, the last
 * page's button opens the privacy policy in a CustomWebView, and the sign-up button enables only
 * once the policy is scrolled to its bottom. Without sign-in, the pages show no button and no web
 * view.
 */
package tw.welvivel.covid19.quarantine

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.IntroductionActivity
import tw.welvivel.covid19.quarantine.activity.RegisterActivity
import tw.welvivel.covid19.quarantine.helper.CustomWebView

@RunWith(RobolectricTestRunner::class)
class IntroductionActivityTest {

    private fun start(shouldLogin: Boolean): IntroductionActivity {
        val intent = Intent().putExtra(IntroductionActivity.EXTRA_SHOULD_LOGIN, shouldLogin)
        return Robolectric.buildActivity(IntroductionActivity::class.java, intent).setup().get()
    }

    /** The pager's page that shows the title, after paging to it. */
    private fun page(activity: IntroductionActivity, position: Int, title: Int): View {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = position
        idle()
        // The pager keeps neighbouring pages attached in no fixed child order, so the wanted page
        // is picked by its title, and exactly one must match.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.textTitle).text == activity.getString(title) }
    }

    @Test
    fun lastPageShowsThePolicyWhoseBottomEnablesSignUp() {
        val activity = start(shouldLogin = true)
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        val first = page(activity, 0, R.string.introduction_integration_title)
        // The first page hides its button even when sign-in is wanted.
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.button).visibility)
        val last = page(activity, 2, R.string.introduction_convenience_title)
        last.findViewById<Button>(R.id.button).performClick()

        val webView = activity.findViewById<CustomWebView>(R.id.webView)
        // The sign-up button is the one in the screen's top view, not the pages' own button with
        // the same id.
        val signUp = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).findViewById<Button>(R.id.button)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(activity.getString(R.string.url_privacy_policy), shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, signUp.visibility)
        assertFalse(signUp.isEnabled)
        // An offset far past any page height leaves the distance to the bottom at or below the
        // threshold, so the bottom listener fires.
        webView.scrollTo(0, 100000)
        assertTrue(signUp.isEnabled)
        signUp.performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutShowsThePagesAlone() {
        val activity = start(shouldLogin = false)
        val last = page(activity, 2, R.string.introduction_convenience_title)
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webView).visibility)
    }
}
