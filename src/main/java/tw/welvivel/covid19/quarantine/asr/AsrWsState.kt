/*
 * Event pairing a session number with a socket state, posted on each change.
 */
package tw.welvivel.covid19.quarantine.asr

data class AsrWsState(val session: Int, val state: AsrWebSocket.STATE)
