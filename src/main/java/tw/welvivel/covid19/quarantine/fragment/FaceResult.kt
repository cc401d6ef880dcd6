/*
 * Counts the face-check outcomes of one verification and turns them, through an ordered set of
 * checks, into the id of the message to show.
 */
package tw.welvivel.covid19.quarantine.fragment

import tw.welvivel.covid19.quarantine.R

data class FaceResult(
        var hasFace: Boolean = false,
        var selfFaceCount: Int = 0,
        var otherFaceCount: Int = 0,
        var badFaceCount: Int = 0,
        var spoofingCount: Int = 0
) {
    private val verificationResult: FaceVerificationResult
        get() = when {
            !hasFace -> FaceVerificationResult.NoFace
            // The checks run in order and the first match wins, so a spoofing count of 6 gives
            // Spoofing even when selfFaceCount is high.
            spoofingCount > 5 -> FaceVerificationResult.Spoofing
            // This needs strictly more other faces than own faces: other 3 and self 2 gives
            // NotSelf, but a 2 to 2 tie falls through.
            otherFaceCount - selfFaceCount > 0 -> FaceVerificationResult.NotSelf
            // A bad face only counts when no own face was seen at all.
            selfFaceCount == 0 && badFaceCount > 0 -> FaceVerificationResult.BadFace
            else -> FaceVerificationResult.Pass
        }

    // String resource id for the verification outcome, or -1 when the face passed
    val resultMsgId: Int
        get() = when (verificationResult) {
            FaceVerificationResult.NoFace -> R.string.report_face_no_face_hint
            FaceVerificationResult.Spoofing, FaceVerificationResult.NotSelf -> R.string.report_face_not_self
            FaceVerificationResult.BadFace -> R.string.report_face_bad_face
            else -> -1
        }
}
