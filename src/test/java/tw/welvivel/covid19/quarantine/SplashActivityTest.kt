package tw.welvivel.covid19.quarantine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.IntroductionActivity
import tw.welvivel.covid19.quarantine.activity.SplashActivity

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun newUserGoesToIntroduction() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(IntroductionActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(IntroductionActivity.EXTRA_SHOULD_LOGIN, false))
    }
}
