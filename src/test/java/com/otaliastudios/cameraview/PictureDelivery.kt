package com.otaliastudios.cameraview

import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size

/** Hands a JPEG to the CameraView's picture delivery, as its camera engine does with a snapshot. */
fun CameraView.deliverPicture(jpeg: ByteArray, width: Int, height: Int) {
    mCameraCallbacks.dispatchOnPictureTaken(PictureResult.Stub().apply {
        isSnapshot = true
        data = jpeg
        size = Size(width, height)
        facing = Facing.FRONT
        format = PictureFormat.JPEG
    })
}

/** How many listeners wait on the CameraView: face recognition adds one for each picture it awaits. */
val CameraView.listenerCount get() = mListeners.size
