/*
 * Result of one server embedding query, delivered on FaceDelegate's handler thread.
 */
package tw.welvivel.covid19.quarantine.face

interface FaceQueryEmbedCallback {

    fun onSuccess(embed: FloatArray?, reason: FaceEmbedRejectReason)
    fun onError(msg: String)
}
