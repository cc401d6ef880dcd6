// Stand-in for ML Kit's on-device face detector (see FirebaseVision.kt), which can't be had here:
// a picture of one single colour holds no face, any other picture holds one.
package com.google.firebase.ml.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage

class FirebaseVisionFaceDetector(val options: FirebaseVisionFaceDetectorOptions) {

    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionFace>> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val faces = if (pixels.all { it == pixels[0] }) emptyList() else listOf(FirebaseVisionFace())
        return Tasks.forResult(faces)
    }
}
