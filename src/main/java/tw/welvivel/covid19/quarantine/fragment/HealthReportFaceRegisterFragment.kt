/*
 * Shows a face camera preview and, once the camera opens and FaceEmbedHelper reports that a face
 * still has to be registered, runs registration while the hint text shows progress or errors. On
 * success a dialog appears, and dismissing it closes and destroys the preview and then navigates
 * to the health report screen. Pausing the fragment stops any registration in progress. The
 * preview and hint views are looked up by ID on every use instead of being kept in fields.
 */
package tw.welvivel.covid19.quarantine.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.otaliastudios.cameraview.CameraOptions

import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.face.CameraStateCallback
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper
import tw.welvivel.covid19.quarantine.face.FacePreviewView
import tw.welvivel.covid19.quarantine.face.FaceRegisterCallback

class HealthReportFaceRegisterFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_health_report_face_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFacePreview()
    }

    override fun onPause() {
        super.onPause()
        // Registration starts only from the onOpened callback, so a pause ends the current attempt
        // and nothing here resumes it directly.
        requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview).stopRegister()
    }

    private fun initFacePreview() {
        this.requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview).setLifecycleOwner(this)
        // This callback is the only path into registerFace, so registration never begins before
        // the camera reports it is open.
        this.requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview)
                .setCameraStateCallback(object : CameraStateCallback {
                    // Start registering only once the camera is open and no face is registered yet
                    override fun onOpened(options: CameraOptions) {
                        if (FaceEmbedHelper.needRegister()) {
                            registerFace()
                        }
                    }
                })
    }

    private fun registerFace() {
        this.requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview).register(object : FaceRegisterCallback {
            override fun onSuccess() {
                // The hint is cleared so no leftover progress or error text stays on screen behind
                // the dialog.
                this@HealthReportFaceRegisterFragment.requireView().findViewById<TextView>(R.id.report_face_register_hint).text = ""
                AlertDialog.Builder(this@HealthReportFaceRegisterFragment.requireActivity()).setMessage(R.string.report_face_register_done)
                        .setPositiveButton(R.string.confirm) { _, _ -> }
                        .setOnDismissListener {
                            // Navigation is tied to dismissal rather than to the button, so
                            // confirming, pressing back or tapping outside the dialog all lead to
                            // the health report screen.
                            goToHealthReportFrag()
                        }
                        .create()
                        .show()
            }

            // The current and target counts are ignored, so each progress update sets the same
            // fixed string.
            override fun onProgress(current: Number, target: Number) {
                this@HealthReportFaceRegisterFragment.requireView().findViewById<TextView>(R.id.report_face_register_hint).text = this@HealthReportFaceRegisterFragment.getString(R.string.report_face_registering)
            }

            override fun onError(msg: String) {
                // The error text is shown as given, and nothing here starts another attempt.
                this@HealthReportFaceRegisterFragment.requireView().findViewById<TextView>(R.id.report_face_register_hint).text = msg
            }
        })
    }

    internal fun goToHealthReportFrag() {
        // The preview is closed and destroyed before navigating, while this fragment's view still
        // exists for the lookup.
        requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview).close()
        requireView().findViewById<FacePreviewView>(R.id.report_face_register_preview).destroy()
        findNavController().navigate(R.id.action_healthReportFaceRegister_to_healthReportFragment)
    }
}
