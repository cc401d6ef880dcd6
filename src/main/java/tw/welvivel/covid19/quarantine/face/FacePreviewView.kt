/*
 * Custom layout that inflates face_preview_view and wraps its camera_preview CameraView. Camera
 * lifecycle calls go straight to that view, while face registration, recognition and recording go
 * to a private FaceDelegate. The delegate is given the camera in onFinishInflate, so face calls
 * need that step to have run first. Camera state reaches callers through CameraStateCallback
 * listeners added on request, and the camera view is looked up by id on each call.
 */
package tw.welvivel.covid19.quarantine.face

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.orhanobut.logger.Logger
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView

import tw.welvivel.covid19.quarantine.R

class FacePreviewView: ConstraintLayout {

    private val mFaceDelegate = FaceDelegate()

    /**
     * Each constructor inflates the layout into this view, so camera_preview exists before
     * onFinishInflate looks it up.
     */
    constructor(ctx: Context): super(ctx) {
        LayoutInflater.from(context).inflate(R.layout.face_preview_view, this, true)
    }
    constructor(ctx: Context, attrs: AttributeSet): super(ctx, attrs) {
        LayoutInflater.from(context).inflate(R.layout.face_preview_view, this, true)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.face_preview_view, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<CameraView>(R.id.camera_preview).also {
            // The only place the delegate gets its CameraView.
            mFaceDelegate.setCameraView(it)
        }
    }

    fun setLifecycleOwner(owner: LifecycleOwner) {
        // Lets CameraView open and close itself with the owner's lifecycle, instead of calls to
        // open and close by hand.
        findViewById<CameraView>(R.id.camera_preview).setLifecycleOwner(owner)
    }

    fun open() {
        findViewById<CameraView>(R.id.camera_preview).open()
    }

    fun close() {
        findViewById<CameraView>(R.id.camera_preview).close()
    }

    fun destroy() {
        findViewById<CameraView>(R.id.camera_preview).destroy()
    }

    fun setCameraStateCallback(cb: CameraStateCallback) {
        // A new listener is added on every call, so calling twice notifies both callbacks; nothing
        // here removes them.
        findViewById<CameraView>(R.id.camera_preview).addCameraListener(object : CameraListener() {
            override fun onCameraError(exception: CameraException) {
                Logger.e("camera error: ${exception.message}")
                cb.onError(exception)
            }

            override fun onCameraOpened(options: CameraOptions) {
                super.onCameraOpened(options)
                cb.onOpened(options)
            }

            override fun onCameraClosed() {
                super.onCameraClosed()
                cb.onClosed()
            }
        })
    }

    fun register(cb: FaceRegisterCallback) {
        mFaceDelegate.register(cb)
    }

    fun stopRegister() {
        mFaceDelegate.stopRegister()
    }

    fun recognize(cb: FaceRecognitionCallback) {
        mFaceDelegate.recognize(cb)
    }

    fun stopRecognition() {
        mFaceDelegate.stopRecognition()
    }

    fun startRecord() {
        mFaceDelegate.startRecord()
    }

    fun stopRecord() {
        mFaceDelegate.stopRecord()
    }
}
