// Stand-in for Firebase ML Kit's on-device vision (com.google.firebase:firebase-ml-vision, not
// served here): hands out the face detector of face/FirebaseVisionFaceDetector.kt.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

class FirebaseVision private constructor() {

    fun getVisionFaceDetector(options: FirebaseVisionFaceDetectorOptions) = FirebaseVisionFaceDetector(options)

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance() = instance
    }
}
