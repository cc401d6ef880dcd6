/*
 * EventBus event pairing a task's session number with its state.
 */
package tw.welvivel.covid19.quarantine.asr

data class AsrAsyncTaskState(val session: Int, val state: AsrAsyncTask.STATE)
