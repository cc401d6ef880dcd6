package tw.welvivel.covid19.quarantine

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.Stubs

/**
 * The start (README): the app on Robolectric, its host here, with the stub servers. Opens the
 * launcher's activity as the launcher would, follows the screens it opens and prints the one it
 * lands on. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Stubs.start()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent?.component != null) {
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            idle()
            intent = shadowOf(activity).nextStartedActivity
        }
        fun texts(view: View): List<String> = when {
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.isShown && view.getGlobalVisibleRect(Rect()) -> listOf(view.text.toString())
            else -> emptyList()
        }
        println("Screen: ${activity!!.javaClass.name}")
        texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
