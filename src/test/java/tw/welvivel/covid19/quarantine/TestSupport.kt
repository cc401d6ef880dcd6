package tw.welvivel.covid19.quarantine

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.activity.MainActivity
import tw.welvivel.covid19.quarantine.api.service.ResRegisterPhone
import tw.welvivel.covid19.quarantine.manager.UserManager
import tw.welvivel.covid19.quarantine.service.LocationService

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds: server answers arrive on other threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** The end date that many days from today, as the CHT platform writes it (ROC year/month/day). */
fun rocDate(daysFromToday: Int): String = Calendar.getInstance().run {
    add(Calendar.DAY_OF_YEAR, daysFromToday)
    "${get(Calendar.YEAR) - 1911}/${get(Calendar.MONTH) + 1}/${get(Calendar.DAY_OF_MONTH)}"
}

/** A quarantine record of seven fields: the sixth the end date, the seventh the role type. */
fun record(type: Int, endInDays: Int) = "1,王小明,0912345678,臺北市中正區,115/1/1,${rocDate(endInDays)},$type"

/** Signs in as the app does after sign-up, with the phone's record kept by the CHT stub. */
fun signIn(phone: String, record: String): String {
    val device = Stubs.start().cht.register(phone, UserManager.getUuid()!!)
    UserManager.updateUserInfo(phone, ResRegisterPhone(device.id, device.key))
    Stubs.cht.setRecord(phone, record)
    return device.id
}

/** Starts MainActivity; the system would create the service it binds, Robolectric does not. */
fun startMain(): MainActivity {
    val service = Robolectric.buildService(LocationService::class.java).create().get()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), service.onBind(Intent()))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

private const val DAY = 24 * 60 * 60 * 1000L

/** Sets the local clock to hour:minute today, by the default time zone's offset. */
fun setClock(hour: Int, minute: Int = 0) {
    val now = System.currentTimeMillis()
    val offset = (hour * 60 + minute) * 60 * 1000L - now % DAY
    java.util.TimeZone.setDefault(java.util.SimpleTimeZone(offset.toInt(), "Test"))
}

/** The local time of day (hour * 100 + minute) and the days from today of a moment. */
fun clockOf(millis: Long): Pair<Int, Int> {
    val at = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    val days = at.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)
    return Pair(at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE), days)
}

/** Gives the phone a front camera that records at 320x240, and the report's permissions. */
fun frontCameraAndPermissions() {
    org.robolectric.shadows.ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply {
        facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
    })
    org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_LOW,
        org.robolectric.shadows.ShadowCamcorderProfile.createProfile(30, 0, 2, 2, 500000, 15, 320, 240, 3, 64000, 16000, 1))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.MODIFY_AUDIO_SETTINGS, android.Manifest.permission.CAMERA)
}

/** A JPEG of 64x64 pixels in squares of the colours: one colour holds no face for the detector. */
fun picture(vararg colors: Int): ByteArray {
    val bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
    for (y in 0 until 64) for (x in 0 until 64) bitmap.setPixel(x, y, colors[(x / 8 + y / 8) % colors.size])
    return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}
