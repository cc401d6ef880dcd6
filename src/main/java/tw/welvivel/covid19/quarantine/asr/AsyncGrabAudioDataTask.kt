/*
 * Runs one recording session on an AsyncTask background thread. It opens the microphone, starts an
 * AsrWebSocket on its own HandlerThread, and feeds the socket audio chunks until the task is
 * stopped or the source ends. Calls that change the socket are posted to that thread's Handler, so
 * they run there one after another in order. Progress is reported on EventBus as AsrAsyncTaskState
 * for the session. onPreExecute must set the recording flag before the work starts, and stop
 * clears it to end the loops.
 */
package tw.welvivel.covid19.quarantine.asr

import android.os.AsyncTask
import android.os.Handler
import android.os.HandlerThread
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

class AsyncGrabAudioDataTask(wsParam: AsrWsParam, session: Int): AsyncTask<Unit, Unit, Unit>() {
    private val mWsParam = wsParam
    /**
     * Volatile because stop and the AsyncTask callbacks write this flag from other threads while
     * the background loops read it.
     */
    @Volatile private var mblKeepRecording = false
    private var mSession = session

    override fun doInBackground(vararg params: Unit?) {
        val audioDataGetter = MicDataGetter()
        // A stop that arrives before the background work begins ends the task without recording.
        if(!mblKeepRecording) {
            Logger.e("Mic_No_Start_And_Close: keep: $mblKeepRecording, getter: $audioDataGetter ")
            postEvent(AsrAsyncTask.STATE.Mic_Not_Start_And_Close)
            audioDataGetter.close()
            return
        }

        if(audioDataGetter.isReady()) {
            val thread = HandlerThread("Asr_Ws").apply {this.start()}
            val handler = Handler(thread.looper)
            val websocket = AsrWebSocket(handler, mSession)
            postEvent(AsrAsyncTask.STATE.Mic_Connected)
            handler.post {
                websocket.setParam(mWsParam)
                websocket.connect()
            }
            // No audio is read until the server accepts the connection or recording is stopped;
            // the state is checked every 50 ms.
            while(!websocket.isConnected() && mblKeepRecording) {
                Thread.sleep(50)
            }
            try {
                audioDataGetter.start()
                while (mblKeepRecording && !audioDataGetter.isEof()) {
                    val byteArray = audioDataGetter.getData()
                    // A null read ends the session early.
                    if (byteArray == null) {
                        Logger.e("No buffer read")
                        break
                    } else if (byteArray.isEmpty()) {
                        // nothing read yet, poll again
                    } else {
                        handler.post {
                            websocket.sendRawAudio(byteArray)
                        }
                    }
                }
                Logger.i("end recording")
            } catch (e: Exception) {
                Logger.e("exception: $e")
            } finally {
                audioDataGetter.close()
            }
            postEvent(AsrAsyncTask.STATE.Mic_Closed)
            // Posted after every audio chunk, so on the handler thread the end-of-audio signal
            // follows all queued chunks.
            handler.post {
                websocket.waitAndClose()
            }
        }else {
            audioDataGetter.close()
            postEvent(AsrAsyncTask.STATE.Mic_OpenFailed)
        }
        mblKeepRecording = false
    }

    override fun onPreExecute() {
        mblKeepRecording = true
    }

    override fun onPostExecute(result: Unit?) {
        mblKeepRecording = false
    }

    private fun postEvent(state: AsrAsyncTask.STATE) {
        EventBus.getDefault().post(AsrAsyncTaskState(mSession, state))
    }

    fun isKeepRecording(): Boolean {
        return mblKeepRecording
    }

    fun stop() {
        mblKeepRecording = false
    }
}
