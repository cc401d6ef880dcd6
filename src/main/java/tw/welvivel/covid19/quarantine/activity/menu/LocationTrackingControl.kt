/*
 * Persists the user's location tracking choice in a private preference, defaulting to on, but
 * reports it as enabled only while the role needs staying home and fine location permission is
 * held.
 */
package tw.welvivel.covid19.quarantine.activity.menu

import android.Manifest
import android.content.Context

import pub.devrel.easypermissions.EasyPermissions

import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.manager.UserManager

object LocationTrackingControl {

    private const val NAME = "location_tracking"
    private const val DEFAULT = true
    private val context = BaseApplication.instance

    /**
     * The setter writes only the preference, so setting true can still read false; for example,
     * with needStayHome false the getter returns false whatever is stored.
     */
    var isEnable: Boolean
        get() = UserManager.getRoleStatus().status.needStayHome &&
                EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(NAME, DEFAULT)
        set(enable) {
            val pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            pref.edit().apply {
                putBoolean(NAME, enable)
                apply()
            }
        }

    fun reset() {
        // Writes true back rather than clearing the preference.
        isEnable = DEFAULT
    }
}
