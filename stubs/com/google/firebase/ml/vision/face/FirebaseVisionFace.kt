// Stand-in for ML Kit's FirebaseVisionFace (see FirebaseVision.kt): one face found.
package com.google.firebase.ml.vision.face

class FirebaseVisionFace
