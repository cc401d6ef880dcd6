/*
 * Receives recognition updates, with empty defaults so implementers override only what they need.
 */
package tw.welvivel.covid19.quarantine.asr

interface AsrCallback {
    fun onState(state: AsrDefine.STATE) {}

    fun onWsState(state: AsrWebSocket.STATE) {}

    fun onSentence(display: String, seg: String?, isFinal: Boolean) {}


    fun onMicAmplitude(amplitude: Double) {}
}
