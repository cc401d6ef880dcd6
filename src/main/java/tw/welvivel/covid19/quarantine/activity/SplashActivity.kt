/*
 * Sends the user onward each time this screen resumes. A logged-in user goes to MainActivity.
 * Anyone else goes to IntroductionActivity with an extra flag asking it to lead to login. The
 * splash finishes itself afterwards.
 */
package tw.welvivel.covid19.quarantine.activity

import android.content.Intent
import android.os.Bundle

import pub.devrel.easypermissions.EasyPermissions

import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.manager.UserManager

class SplashActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place before the window and layout are
        // created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        routeToAppropriatePage()
    }

    private fun routeToAppropriatePage() {
        val intent = when (UserManager.isLogin) {
            true -> Intent(this, MainActivity::class.java)
            false -> Intent(this, IntroductionActivity::class.java).apply {
                putExtra(IntroductionActivity.EXTRA_SHOULD_LOGIN, true)
            }
        }
        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    /**
     * Both permission callbacks are empty, so neither result changes anything on this screen.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }
}
