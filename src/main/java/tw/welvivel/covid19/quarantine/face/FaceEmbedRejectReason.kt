/*
 * Outcome of one embedding query: None means accepted, every other value is a rejection.
 */
package tw.welvivel.covid19.quarantine.face

enum class FaceEmbedRejectReason {
    None,
    NoFace,
    NoEmbed,
    MultiFace,
    Spoofing,
    BlurFace,
    BadFace,
}
