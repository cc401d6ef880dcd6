/*
 * Runs one speech-recognition session: start() launches an AsyncGrabAudioDataTask tagged with this
 * instance's session number. The caller passes mic and websocket states back in through
 * handleMicState and handleWsState, which merge them into Started and Stopped. A mic connect or
 * close only sets a waiting flag, and a later websocket Connected or closing state posts the
 * result. Events from other sessions are ignored.
 */
package tw.welvivel.covid19.quarantine.asr

import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

const val enableMicAmplitude = false

class AsrAsyncTask {
    private var mAsyncTask: AsyncGrabAudioDataTask? = null
    private var mWaitAsrStart = false
    private var mWaitAsrStop = false
    /**
     * Takes the shared counter's value and then increments it, so the first instance gets 0 and
     * the next one 1.
     */
    val session = gSession++

    var wsParam = AsrWsParam()

    enum class STATE {
        Mic_Connected, Mic_Closed, Mic_OpenFailed, Mic_Not_Start_And_Close, Started, Stopped
    }

    private var mCurrentText = ""

    fun start(){
        mCurrentText = ""

        // A task that is still recording is stopped before it is replaced.
        if(null != mAsyncTask && true == mAsyncTask!!.isKeepRecording()) stop()

        mWaitAsrStart = false
        mWaitAsrStop = false
        mAsyncTask = AsyncGrabAudioDataTask(wsParam, session)
        mAsyncTask!!.execute()
    }

    fun stop(){

        if(null != mAsyncTask && true == mAsyncTask!!.isKeepRecording())
            mAsyncTask?.stop()
        else
            postEvent(STATE.Mic_Not_Start_And_Close)

        // With the task cleared, a second stop() posts Mic_Not_Start_And_Close, which
        // handleMicState turns into Stopped.
        mAsyncTask = null;
    }

    fun handleWsState(evt: AsrWsState) {
        if(evt.session != session) return

        when(evt.state) {
            AsrWebSocket.STATE.Connected -> {
                // Started needs Mic_Connected to arrive before the websocket's Connected.
                if(mWaitAsrStart) {
                    postEvent(STATE.Started)
                    mWaitAsrStart = false
                }
            }
            AsrWebSocket.STATE.Closed, AsrWebSocket.STATE.UnAuthorized, AsrWebSocket.STATE.ServerBusy, AsrWebSocket.STATE.Failed -> {
                Logger.i("Asr websocket is closed: ${evt.state} WaitAsrStop: ${mWaitAsrStop}")
                if(mWaitAsrStop){
                    postEvent(STATE.Stopped)
                    mWaitAsrStop = false
                }
            }
            else -> {}
        }
    }

    fun handleMicState(evt: AsrAsyncTaskState) {
        if(evt.session != session) return

        when(evt.state) {
            STATE.Mic_Connected -> { mWaitAsrStart = true }
            STATE.Mic_Closed -> { mWaitAsrStop = true }

            STATE.Mic_OpenFailed -> { postEvent(STATE.Stopped) }
            STATE.Mic_Not_Start_And_Close -> { postEvent(STATE.Stopped) }
            else -> {}
        }
    }

    private fun postEvent(state: STATE){
        EventBus.getDefault().post(AsrAsyncTaskState(session, state))

    }


    companion object {
        var gSession = 0
    }
}
