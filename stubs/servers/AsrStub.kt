// Plain stand-in for the streaming speech recognition server (AsrWebSocket): no package here
// recognizes speech, so it reads the audio bytes as UTF-8 text (NUL bytes, the microphone's
// padding, dropped) and answers each line as a final sentence. Listens on 127.0.0.1 only.
package stubs.servers

import com.alibaba.fastjson.JSON
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

class AsrStub {

    val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val authorized = !request.requestUrl.queryParameter("token").isNullOrEmpty()
            return MockResponse().withWebSocketUpgrade(Session(authorized, refusals.poll()))
        }
    } }

    /** Status replies that refuse the next connections, one each, as a busy or failing server sends them. */
    val refusals = ConcurrentLinkedQueue<Map<String, String>>()

    private class Session(private val authorized: Boolean, private val refusal: Map<String, String>?) : WebSocketListener() {
        private val text = Buffer()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val status = refusal ?: if (authorized) mapOf("status" to "ok") else mapOf("status" to "error", "detail" to "code=503")
            webSocket.send(JSON.toJSONString(status))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null) // answers the app's close, as a server does
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size() == 0) {
                webSocket.send(JSON.toJSONString(mapOf("pipe" to mapOf("asr_eof" to true))))
                return
            }
            bytes.toByteArray().filter { it != 0.toByte() }.forEach { text.writeByte(it.toInt()) }
            while (text.indexOf('\n'.code.toByte()) >= 0) {
                val line = text.readUtf8Line()!!
                val pipe = mapOf("asr_sentence" to line, "asr_sentence_seg" to line, "asr_final" to true)
                webSocket.send(JSON.toJSONString(mapOf("pipe" to pipe)))
            }
        }
    }
}
