/*
 * Camera lifecycle hooks forwarded by FacePreviewView; each has an empty default body, so
 * implementers override only what they need.
 */
package tw.welvivel.covid19.quarantine.face

import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraOptions

interface CameraStateCallback {

    fun onOpened(options: CameraOptions) {}
    fun onClosed() {}
    fun onError(exception: CameraException) {}
}
