/*
 * Checks that a signed-in quarantined user's GPS fixes reach the CHT stub, and that they stop once
 * the control screen's GPS switch is turned off. The test grants fine location and signs in with a
 * type 3 record ending in five days. It starts MainActivity with LocationService bound, feeds
 * fixes through the shadow LocationManager, and reads the rows the stub keeps under the device id.
 */
package tw.welvivel.covid19.quarantine

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Switch
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        // A fixed time lets the uploaded timestamp be checked against a value formatted the same
        // way.
        time = 1_700_000_000_000
    }

    @Test
    fun stayHomeUserUploadsFixesUntilTheSwitchIsTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val deviceId = signIn("0944000001", record(3, 5))
        startMain()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // A fix simulated before the app has asked for GPS updates reaches no listener, so the
        // test waits for the request first.
        waitFor { locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }

        locationManager.simulateLocation(fix(25.04, 121.51))
        waitFor { Stubs.cht.rows(deviceId, "gps").isNotEmpty() }
        val row = Stubs.cht.rows(deviceId, "gps").single().json
        assertEquals(25.04, row.getDouble("lat"), 1e-9)
        assertEquals(121.51, row.getDouble("lon"), 1e-9)
        // The first entry of the value array is the fix time in the default zone, written with
        // this same pattern.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1_700_000_000_000)), row.getJSONArray("value").getString(0))

        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        val gps = control.findViewById<android.view.View>(R.id.controlGps).findViewById<Switch>(R.id.sw)
        gps.isChecked = false
        idle()
        assertFalse(gps.isChecked)
        // Turning the switch off must remove the app's GPS request.
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        locationManager.simulateLocation(fix(25.05, 121.52))
        // The sleep and idle give any upload of the second fix time to land; the count staying at
        // 1 shows that none was sent.
        Thread.sleep(300)
        idle()
        assertEquals(1, Stubs.cht.rows(deviceId, "gps").size)
    }
}
