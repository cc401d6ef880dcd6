/*
 * Checks that SplashActivity sends a signed-out user to the introduction with sign-up asked for,
 * and a signed-in user to MainActivity. next builds a fresh splash each time and returns the
 * intent it started.
 */
package tw.welvivel.covid19.quarantine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.IntroductionActivity
import tw.welvivel.covid19.quarantine.activity.MainActivity
import tw.welvivel.covid19.quarantine.activity.SplashActivity
import tw.welvivel.covid19.quarantine.api.service.ResRegisterPhone
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun next() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        .let { shadowOf(it).nextStartedActivity }

    @Test
    fun routesByWhetherTheUserIsSignedIn() {
        val intro = next()
        assertEquals(IntroductionActivity::class.java.name, intro.component!!.className)
        assertTrue(intro.getBooleanExtra(IntroductionActivity.EXTRA_SHOULD_LOGIN, false))

        // Storing a phone together with a device id and key is enough for the splash to treat the
        // user as signed in.
        UserManager.updateUserInfo("0900000001", ResRegisterPhone("device", "key"))
        assertEquals(MainActivity::class.java.name, next().component!!.className)
    }
}
