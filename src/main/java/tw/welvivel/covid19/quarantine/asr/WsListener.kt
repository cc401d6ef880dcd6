/*
 * Turns OkHttp WebSocket events into one callback tagged with EVENT, posting each to mHandler's
 * thread rather than running it on OkHttp's own thread. close drops any events still queued there.
 */
package tw.welvivel.covid19.quarantine.asr

import android.os.Handler

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WsListener(private val mHandler: Handler, val callback: (WebSocket, EVENT, String) -> Unit): WebSocketListener() {

    enum class EVENT {
        Open, Failure, Message, Closed,
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        mHandler.post {
            callback(webSocket, EVENT.Open, "")
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        mHandler.post {
            // The throwable is dropped; only response.toString() is passed, which reads "null"
            // when no response came.
            callback(webSocket, EVENT.Failure, response.toString())
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        mHandler.post {
            callback(webSocket, EVENT.Message, text)
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        mHandler.post {
            // The close code is dropped; only the reason text reaches the callback.
            callback(webSocket, EVENT.Closed, reason)
        }
    }

    fun close() {
        mHandler.removeCallbacksAndMessages(null)
    }
}
