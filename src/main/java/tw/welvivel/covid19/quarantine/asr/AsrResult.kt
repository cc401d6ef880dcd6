/*
 * Raw recognition JSON text, tagged with the session of the task that produced it.
 */
package tw.welvivel.covid19.quarantine.asr

data class AsrResult(val session: Int, val text: String)
