/*
 * Streams raw audio to a speech recognition server over an OkHttp WebSocket and posts replies and
 * state changes on EventBus, tagged with the session number. connect opens a socket for the chosen
 * language. The first reply must carry status ok before the state becomes Connected, and audio
 * kept while Failed is replayed at that point. Failures schedule a delayed retry on the given
 * Handler, with the delay picked by the error code. waitAndClose stops retries, sends an empty
 * chunk as end of audio, and closes once a reply marks asr_eof.
 */
package tw.welvivel.covid19.quarantine.asr

import android.os.Handler
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.greenrobot.eventbus.EventBus

class AsrWebSocket(handler: Handler, session: Int) {
    enum class STATE {
        Connecting, Connected, UnAuthorized, ServerBusy, Closing, Closed, Failed,
    }

    /**
     * Set by waitAndClose; once true, connect and reconnect do nothing, so no retry reopens the
     * socket.
     */
    private var mblClosed = false
    private var mParam = AsrWsParam()
    /**
     * Pings every 10 seconds so that a silent dead connection surfaces as a failure.
     */
    private val mHttpClient = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
    private val mSession = session
    private var mListener = WsListener(handler, this::handleEvent)
    private var mState = STATE.Closed
    private val mHandler = handler
    private var mBufferList = mutableListOf<ByteArray>()
    // number of chunks holding about 20 seconds of 16-bit audio
    private val mBufferLimit = AsrDefine.AudioChunkConfig.sampleRate * 2 * 20 / AsrDefine.AudioChunkConfig.chunkSize

    // The speech recognition server, a setting (a system property) whose default is the live server
    private val mAsrUrl = System.getProperty("quarantine.asr.url", "wss://asr-stream.example/asr")
    /**
     * Each language maps to a URL on the same server with its own token query.
     */
    private val mLanguageUrlMap = mapOf(
        AsrDefine.LANGUAGE.Chinese to "$mAsrUrl?token=ASR_TOKEN_PLACEHOLDER",
        AsrDefine.LANGUAGE.English to "$mAsrUrl?token=ASR_TOKEN_PLACEHOLDER",
        AsrDefine.LANGUAGE.Tai to "$mAsrUrl?token=ASR_TAI_TOKEN_PLACEHOLDER"
    )

    /**
     * Posted with a delay by reconnect and removed in waitAndClose, so a pending retry cannot fire
     * after shutdown.
     */
    private val mReconnectRunnable = Runnable {
        Logger.e("Retry!!")
        connect()
    }

    private var mConnection: WebSocket? = null

    fun setParam(param: AsrWsParam) {
        mParam = param
        Logger.i("WS: $mParam")
    }

    fun connect() {
        if(mblClosed) {
            return
        }
        // getValue throws if the language has no entry here. Any previous socket is closed with
        // normal closure code 1000 before the new one replaces it, and handleEvent then ignores
        // the old one's events.
        val request = Request.Builder().url(mLanguageUrlMap.getValue(mParam.lang)).build()
        mConnection?.close(1000, "")
        mConnection = mHttpClient.newWebSocket(request, mListener)
        postState(STATE.Connecting)
    }

    fun waitAndClose() {
        mblClosed = true
        mHandler.removeCallbacks(mReconnectRunnable)
        if(isConnected()) {
            // An empty binary frame tells the server that the audio has ended; the socket stays
            // open in Closing until a reply carries asr_eof.
            sendRawAudio(ByteArray(0))
            mState = STATE.Closing
        }else {
            // Not connected, so there is no reply to wait for; close right away.
            doClose()
        }
    }

    fun isConnected():Boolean {
        return STATE.Connected == mState
    }

    private fun doClose() {
        mListener.close()
        mConnection?.run {
            // OkHttp's close returns false when the socket is already closing or closed, so Closed
            // is posted here directly.
            if(!this.close(1000, "")) {
                onConnectionClosed()
            }
        }
    }

    fun sendRawAudio(chunk: ByteArray) {
        // Only a Connected socket is written to; in any other state sent is true, so a chunk is
        // kept only when the state is Failed or a live send returns false.
        val sent = if(STATE.Connected == mState) (mConnection?.send(ByteString.of(chunk, 0, chunk.size))?: false) else true
        // keep unsent audio for resending after reconnect, dropping the oldest chunks beyond the limit
        if(STATE.Failed == mState || !sent) {
            mBufferList.add(chunk)
            // Oldest chunks are dropped first. With, say, 16000 Hz and 3200-byte chunks the limit
            // is 16000*2*20/3200 = 200, so a 201st kept chunk evicts the first.
            if(mBufferLimit < mBufferList.size) {
                mBufferList.removeAt(0)
            }
        }
    }

    private fun handleEvent(webSocket:WebSocket, event:WsListener.EVENT, msg: String) {
        // Events from a socket that connect has since replaced are dropped.
        if(webSocket != mConnection) {
            return
        }
        when(event)  {
            WsListener.EVENT.Message -> {
                when(mState) {
                    // The first reply decides whether the server accepted the connection.
                    STATE.Connecting -> {checkState(msg)}
                    STATE.Connected -> {onMessage(msg)}
                    STATE.Closing -> {
                        onMessage(msg)
                        // After waitAndClose, results are still posted, and the close waits for
                        // the reply that marks the end of audio.
                        if(isEndResponse(msg)) {
                            doClose()
                        }
                    }
                    else -> {}
                }
            }
            WsListener.EVENT.Failure -> onConnectionFailed(msg)
            WsListener.EVENT.Closed -> onConnectionClosed()
            else -> {}
        }
    }

    private fun checkState(msg: String) {
        try {
            val jObject = JSON.parseObject(msg)
            if(jObject.containsKey("status")) {
                val value = jObject.get("status")
                // The status is compared as text, so any value that prints as ok is accepted.
                if("$value" == "ok") {
                    onConnectionSuccess()
                }else {
                    val detail = jObject.getString("detail") ?: ""
                    onConnectionFailed(detail)
                }
            }else {
                Logger.w("unknown response $msg")
            }
        }catch (e:Exception) {
            Logger.w("unknown non-JSON response $msg")
        }
    }

    private fun onConnectionSuccess() {
        postState(STATE.Connected)
        // Audio kept while Failed is sent in its original order, then the buffer is emptied.
        mBufferList.forEach {
            mConnection?.send(ByteString.of(it, 0, it.size))
        }
        mBufferList.clear()
    }

    private fun onConnectionFailed(text: String) {
        Logger.e("websocket failed: $text")
        // The delay follows the error text: code=507 gives ServerBusy and 3000 ms, code=503 gives
        // UnAuthorized and 10000 ms, and anything else gives Failed and 1000 ms.
        val reconnectAfter:Long = if(text.contains("code=507")) {
            postState(STATE.ServerBusy)
            3000
        }else if(text.contains("code=503")) {
            postState(STATE.UnAuthorized)
            10000
        }else {
            postState(STATE.Failed)
            1000
        }
        reconnect(reconnectAfter)
    }

    private fun onConnectionClosed() {
        postState(STATE.Closed)
    }

    private fun onMessage(text: String) {
        EventBus.getDefault().post(AsrResult(mSession, text))
    }

    private fun reconnect(delayMillis: Long = 1000) {
        if(!mblClosed) {
            // Removing first keeps at most one retry pending, so repeated failures push the retry
            // back instead of stacking retries.
            mHandler.removeCallbacks(mReconnectRunnable)
            mHandler.postDelayed(mReconnectRunnable, delayMillis)
        }
    }

    private fun postState(state: STATE) {
        mState = state
        EventBus.getDefault().post(AsrWsState(mSession, state))
    }

    private fun isEndResponse(text: String): Boolean {
        try {
            val jObject = JSON.parseObject(text)
            val pipe = jObject["pipe"] as JSONObject
            // The flag is read as text; only a value that prints as true, in any case, ends the
            // stream.
            return "${pipe["asr_eof"]}".toBoolean()
        }
        catch (e: Exception) {
            Logger.e("exception: $e")
        }
        // A reply that cannot be parsed or has no pipe object counts as the end, so Closing still
        // leads to a close.
        return true
    }

    /**
     * Returns asr_sentence only when asr_final reads as true; otherwise, or on bad JSON, returns
     * an empty string.
     */
    private fun extractFinalText(text: String): String {
        var result = ""
        try {
            val jObject = JSON.parseObject(text)
            val pipe = jObject["pipe"] as JSONObject
            if(pipe.containsKey("asr_final")) {
                if("${pipe["asr_final"]}".toBoolean()) {
                    if(pipe.containsKey("asr_sentence")) {
                        result = "${pipe["asr_sentence"]}"
                    }
                }
            }
        }catch (e:Exception) {
            Logger.e("exception: $e")
        }
        return result
    }
}
