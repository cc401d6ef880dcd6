package tw.welvivel.covid19.quarantine

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    @Test
    fun deniedLocationTurnsTheGpsSwitchBackOff() {
        signIn("0944000002", record(3, 5))
        UserManager.updateRoleStatus("3", rocDate(5))
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        val gps = control.findViewById<View>(R.id.controlGps).findViewById<Switch>(R.id.sw)
        assertFalse(gps.isChecked)
        gps.isChecked = true
        val request = shadowOf(control).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        control.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(gps.isChecked)
    }
}
