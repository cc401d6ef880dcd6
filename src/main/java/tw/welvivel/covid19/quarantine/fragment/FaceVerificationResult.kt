/*
 * Possible outcomes of a face check, derived and mapped by FaceResult.
 */
package tw.welvivel.covid19.quarantine.fragment

enum class FaceVerificationResult {
    Pass, NoFace, NotSelf, BadFace, Spoofing
}
