/*
 * Robolectric checks of the GPS switch on ControlActivity. Turning it on asks for
 * ACCESS_FINE_LOCATION, and a denial puts it back off. A permission revoked behind the screen only
 * changes what the switch shows, not the stored LocationTrackingControl choice.
 */
package tw.welvivel.covid19.quarantine

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity
import tw.welvivel.covid19.quarantine.activity.menu.LocationTrackingControl
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    @Test
    fun deniedLocationTurnsTheGpsSwitchBackOff() {
        signIn("0944000002", record(3, 5))
        UserManager.updateRoleStatus("3", rocDate(5))
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        // The switch sits inside the controlGps row, so it is found in two steps.
        val gps = control.findViewById<View>(R.id.controlGps).findViewById<Switch>(R.id.sw)
        assertFalse(gps.isChecked)
        gps.isChecked = true
        val request = shadowOf(control).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // The result goes through BaseActivity to EasyPermissions, as a real system answer would.
        control.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(gps.isChecked)
    }

    @Test
    fun showingTrackingOffWhileLocationIsRevokedKeepsTheChoice() {
        signIn("0944000003", record(3, 5))
        UserManager.updateRoleStatus("3", rocDate(5))
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set before the screen is built, so its first display reads it as on.
        LocationTrackingControl.isEnable = true
        val controller = Robolectric.buildActivity(ControlActivity::class.java).setup()
        val gps = controller.get().findViewById<View>(R.id.controlGps).findViewById<Switch>(R.id.sw)
        assertTrue(gps.isChecked)
        // location is revoked in the settings, and the screen shows again
        controller.pause().stop()
        // Changed while the screen is stopped, so only the restart and resume see the new
        // permission state.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller.restart().resume()
        assertFalse(gps.isChecked)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Granting again shows the off display never cleared the stored choice.
        assertTrue(LocationTrackingControl.isEnable)
    }
}
