/*
 * Asks for runtime permissions through EasyPermissions and reports whether a request went out. A
 * true result tells the caller to wait for the answer, which arrives later under the matching
 * RequestCode value.
 */
package tw.welvivel.covid19.quarantine.helper

import android.Manifest
import android.app.Activity
import android.os.Build
import pub.devrel.easypermissions.EasyPermissions
import tw.welvivel.covid19.quarantine.R

object PermissionUtils {

    fun askLocationPermissionIfNeeded(activity: Activity): Boolean {
        val rationale = activity.getString(R.string.permission_need_location)
        return askPermissionIfNeeded(
            activity,
            rationale,
            RequestCode.REQUEST_PERMISSION_LOCATION,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    fun askPhoneCallPermissionIfNeeded(activity: Activity): Boolean {
        val rationale = activity.getString(R.string.permission_need_phone_call)
        return askPermissionIfNeeded(
            activity,
            rationale,
            RequestCode.REQUEST_PERMISSION_PHONE_CALL,
            arrayOf(Manifest.permission.CALL_PHONE)
        )
    }

    /**
     * Returns true only on API 23 or higher when a permission in perms is missing and a request
     * was sent. Below API 23 permissions are granted at install, so it returns false without
     * asking.
     */
    private fun askPermissionIfNeeded(activity: Activity, rationale: String, requestCode: Int, perms: Array<out String>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(activity, *perms)) {
                EasyPermissions.requestPermissions(
                    activity,
                    rationale,
                    requestCode,
                    *perms
                )
                return true
            }
        }
        return false
    }
}
