/*
 * Registration events: stored versus target embedding count, errors, and completion.
 */
package tw.welvivel.covid19.quarantine.face

interface FaceRegisterCallback {

    fun onProgress(current: Number, target: Number)
    fun onError(msg: String)
    fun onSuccess()
}
