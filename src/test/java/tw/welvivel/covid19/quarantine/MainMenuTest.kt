/*
 * Drives MainActivity's options menu for a signed-in user: logout, the hidden delete, the two web
 * pages, the 1922 call and the about screen. The init block gives each test a fresh signed-in
 * activity. choose clicks an item, optionally confirms its alert dialog, and returns the next
 * activity the shadow recorded as started, or null if there is none.
 */
package tw.welvivel.covid19.quarantine

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.activity.IntroductionActivity
import tw.welvivel.covid19.quarantine.activity.MainActivity
import tw.welvivel.covid19.quarantine.activity.SplashActivity
import tw.welvivel.covid19.quarantine.activity.menu.WebViewActivity
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val phone = "0933000001"
    private val activity: MainActivity

    /**
     * JUnit builds a new instance for each test method, so every test starts signed in with a type
     * 3 record ending in five days.
     */
    init {
        signIn(phone, record(3, 5))
        activity = startMain()
    }

    private fun choose(itemId: Int, confirm: Boolean = false): Intent? {
        shadowOf(activity).clickMenuItem(itemId)
        // Items that ask first show an AlertDialog; its positive button is clicked, and the looper
        // is idled so that the work posted by the click runs.
        if (confirm) {
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun logoutClearsTheUserAndReturnsToTheIntroduction() {
        val next = choose(R.id.action_logout, confirm = true)!!
        assertFalse(UserManager.isLogin)
        assertTrue(activity.isFinishing)
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        // Building the splash from the returned intent checks that, once signed out, the user is
        // sent on to the introduction.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, next).setup().get()
        assertEquals(IntroductionActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun hiddenDeleteRemovesThePhoneOnTheServerAndLogsOut() {
        // The item is in the menu but not visible; clicking it through the shadow still runs its
        // action.
        assertFalse(shadowOf(activity).optionsMenu.findItem(R.id.action_delete).isVisible)
        choose(R.id.action_delete, confirm = true)
        // Deletion goes through the server stub off the main thread, so the test waits for the
        // sign-out.
        waitFor { !UserManager.isLogin }
        assertNull(Stubs.cht.device(phone))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyAndHdhqOpenTheirPagesAndOnlyPrivacyIsLocked() {
        val privacy = Robolectric.buildActivity(WebViewActivity::class.java, choose(R.id.action_privacy)).setup().get()
        val privacyView = privacy.findViewById<WebView>(R.id.webView)
        assertEquals(activity.getString(R.string.url_privacy_policy), shadowOf(privacyView).lastLoadedUrl)
        // For the privacy page the client returns true and takes over the navigation, so the
        // loaded URL stays the policy page.
        assertTrue(shadowOf(privacyView).webViewClient.shouldOverrideUrlLoading(privacyView, "https://elsewhere.example/"))
        assertEquals(activity.getString(R.string.url_privacy_policy), shadowOf(privacyView).lastLoadedUrl)

        val hdhq = Robolectric.buildActivity(WebViewActivity::class.java, choose(R.id.action_hdhq)).setup().get()
        val hdhqView = hdhq.findViewById<WebView>(R.id.webView)
        assertEquals(activity.getString(R.string.url_hdhq), shadowOf(hdhqView).lastLoadedUrl)
        // For hdhq the client loads the other URL in the same view, so lastLoadedUrl changes to
        // it.
        shadowOf(hdhqView).webViewClient.shouldOverrideUrlLoading(hdhqView, "https://elsewhere.example/")
        assertEquals("https://elsewhere.example/", shadowOf(hdhqView).lastLoadedUrl)
    }

    @Test
    fun callDialsOnceThePhonePermissionIsGranted() {
        choose(R.id.action_1922, confirm = true)
        // Empties the started-activity queue so that, after the grant, the next entry read is the
        // call alone.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the permission requests
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // Robolectric answers no permission request, so the test grants CALL_PHONE and delivers
        // the result to the activity itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:1922"), call.data)
    }

    @Test
    fun aboutShowsTheIntroductionWithoutSignUp() {
        val about = choose(R.id.action_about)!!
        assertEquals(IntroductionActivity::class.java.name, about.component!!.className)
        // The extra is false, so the introduction does not lead on to sign-up.
        assertFalse(about.getBooleanExtra(IntroductionActivity.EXTRA_SHOULD_LOGIN, false))
    }
}
