/*
 * Drives recognition for one callback. start() swaps in a new AsrAsyncTask and registers for
 * EventBus, and main-thread subscribers turn its events into state changes, sentences and
 * amplitudes. A Stopped event outside Ready_To_Stop is treated as the task ending by itself and
 * goes through stop() first.
 */
package tw.welvivel.covid19.quarantine.asr

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AsrDelegate {
    /**
     * Assigned in start() before EventBus registration, so the subscribers never read it
     * uninitialised.
     */
    private lateinit var mAsrAsyncTask: AsrAsyncTask

    private var mAsrCallback: AsrCallback? = null
    /**
     * Starting as Asr_Stopped keeps stop() from touching the task before any start().
     */
    private var mState: AsrDefine.STATE = AsrDefine.STATE.Asr_Stopped

    fun start(params: AsrWsParam) {
        // The task being replaced is stopped whatever its parameters, or it would go on recording
        // out of reach.
        if(this::mAsrAsyncTask.isInitialized) {
            mAsrAsyncTask.stop()
        }

        mAsrAsyncTask = AsrAsyncTask()
        mAsrAsyncTask.wsParam = params

        mAsrAsyncTask.start()
        // Posted once the new task is in place: stopping the old one above delivers its Stopped
        // event at once on the main thread, which would otherwise end this start as Asr_Stopped
        // and make the next stop() leave the new task recording.
        postState(AsrDefine.STATE.Asr_Ready_To_Start)


        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    fun stop() {
        // Ready_To_Stop is set before the task stops, so the following Stopped event ends in
        // Asr_Stopped instead of calling stop() again.
        if((AsrDefine.STATE.Asr_Stopped != mState) &&
            (AsrDefine.STATE.Asr_Ready_To_Stop != mState)) {
            postState(AsrDefine.STATE.Asr_Ready_To_Stop)
            mAsrAsyncTask.stop()
        }
    }

    fun setCallback(cb: AsrCallback?) {
        mAsrCallback = cb
    }


    private fun postState(state: AsrDefine.STATE){
        Logger.v("asr state $state")
        mState = state
        mAsrCallback?.onState(state)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAsrWsState(evt: AsrWsState) {
        Logger.v("onAsrWebSocketState $evt")

        if(evt.session != mAsrAsyncTask.session) return;

        mAsrAsyncTask.handleWsState(evt)
        mAsrCallback?.onWsState(evt.state)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAsrAsyncTaskState(evt: AsrAsyncTaskState) {
        Logger.v("onMicState ${evt}, State: $mState")

        if(evt.session != mAsrAsyncTask.session) return

        when(evt.state){
            AsrAsyncTask.STATE.Started -> {
                postState(AsrDefine.STATE.Asr_Started)
            }

            AsrAsyncTask.STATE.Stopped -> {
                // not called by stop()
                if(AsrDefine.STATE.Asr_Ready_To_Stop != mState){
                    // For example, the mic fails to open during Ready_To_Start. stop() moves to
                    // Ready_To_Stop, and if the task is no longer recording, its
                    // Mic_Not_Start_And_Close returns as a second Stopped that reaches the else
                    // branch.
                    stop()
                }else{
                    postState(AsrDefine.STATE.Asr_Stopped)
                }

            }
            else -> {}
        }

        // Runs after the switch for every event of this session, so the task's own Mic_* events
        // become Started or Stopped.
        mAsrAsyncTask.handleMicState(evt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAsrResult(asrResult: AsrResult) {
        Logger.v("[${asrResult.session}] onAsrResult : ${asrResult.text}")

        if(asrResult.session != mAsrAsyncTask.session) return;

        try{
            // Malformed text or a missing pipe object throws, and the error is only logged below.
            val jText = JSON.parseObject(asrResult.text)
            val jPipe = jText.get("pipe") as JSONObject

            if( jPipe.containsKey("asr_sentence") ) {

                // asr_final counts only when its text is "true" in any case. The seg text loses
                // all spaces, so "a b c" becomes "abc".
                mAsrCallback?.onSentence(
                    display = "${jPipe.get("asr_sentence")}",
                    seg =  if(jPipe.containsKey("asr_sentence_seg")) "${jPipe.get("asr_sentence_seg")}".replace(" ", "") else null,
                    isFinal = if(jPipe.containsKey("asr_final")) "${jPipe.get("asr_final")}".toBoolean() else false
                )
            }
        }catch (e: Exception) {
            Logger.e("Process text error: $e")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMicAmplitude(evt: MicAmplitude) {
        Logger.v("mic amplitude: $evt")
        // There is no session check here, so amplitude from any task reaches the callback.
        mAsrCallback?.onMicAmplitude(evt.value)
    }
}
