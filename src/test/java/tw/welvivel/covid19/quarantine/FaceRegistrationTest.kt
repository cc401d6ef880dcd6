/*
 * Drives face registration on HealthReportActivity end to end. The screen starts on the face
 * intro, and a picture without a face leaves the hint and stores nothing. A picture with a face
 * stores one embedding and shows the done dialog; dismissing it moves to the report.
 */
package tw.welvivel.covid19.quarantine

import android.app.AlertDialog
import android.graphics.Color
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.deliverPicture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tw.welvivel.covid19.quarantine.activity.HealthReportActivity
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper

@RunWith(RobolectricTestRunner::class)
class FaceRegistrationTest {

    @Test
    fun onePictureWithAFaceIsRegisteredAndTheReportOpens() {
        frontCameraAndPermissions()
        signIn("0977000001", record(3, 5))
        val activity = Robolectric.buildActivity(HealthReportActivity::class.java).setup().get()
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.health_report_nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.healthReportFaceIntroFragment, navController.currentDestination!!.id)
        val camera = activity.findViewById<CameraView>(R.id.camera_preview)
        val hint = activity.findViewById<TextView>(R.id.report_face_register_hint)
        // Pictures are delivered only once the camera is open.
        waitFor { camera.isOpened }

        camera.deliverPicture(picture(Color.GRAY), 64, 64)
        // The hint staying on the register prompt is the sign the faceless picture was rejected.
        waitFor { hint.text == activity.getString(R.string.report_face_register_hint) }
        assertEquals(0, FaceEmbedHelper.getEmbed().size)

        camera.deliverPicture(picture(Color.GRAY, Color.rgb(230, 190, 160)), 64, 64)
        // The dialog marks the end of registration, so the embedding count is checked after it
        // appears.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(1, FaceEmbedHelper.getEmbed().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.report_face_register_done), shadowOf(dialog).message)
        dialog.dismiss()
        // Lets the navigation posted by the dismiss run before the destination is read.
        idle()
        assertEquals(R.id.healthReportFragment, navController.currentDestination!!.id)
    }
}
