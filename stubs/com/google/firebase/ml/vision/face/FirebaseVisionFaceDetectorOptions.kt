// Stand-in for ML Kit's FirebaseVisionFaceDetectorOptions (see FirebaseVision.kt).
package com.google.firebase.ml.vision.face

class FirebaseVisionFaceDetectorOptions private constructor(val performanceMode: Int) {

    /**
     * Sets only the performance mode; ML Kit's builder also sets landmarks, contours and
     * classification.
     */
    class Builder {
        private var performanceMode = FAST

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }

        fun build() = FirebaseVisionFaceDetectorOptions(performanceMode)
    }

    companion object {
        const val FAST = 1
    }
}
