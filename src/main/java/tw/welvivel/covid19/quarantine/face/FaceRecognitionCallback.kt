/*
 * Recognition outcome; onFaceDetected precedes onResult whenever faces are found.
 */
package tw.welvivel.covid19.quarantine.face

interface FaceRecognitionCallback {

    fun onError(msg: String)
    fun onFaceDetected()
    fun onResult(identical: Boolean, reason: FaceEmbedRejectReason)
}
