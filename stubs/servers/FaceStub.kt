// Stand-in for the face embedding server (FaceDelegate.queryEmbed), which can't be reached here.
// The embedding is computed from the picture's bytes: a unit vector drawn from a generator seeded
// by their hash, so a picture scores 1 against itself and about 0 against another. Listens on
// 127.0.0.1 only.
package stubs.servers

import com.alibaba.fastjson.JSON
import java.util.Random
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class FaceStub {

    val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val image = imagePart(request) ?: return MockResponse().setResponseCode(400)
            val body = if (image.isEmpty()) {
                mapOf("error_code" to 1)
            } else {
                mapOf("data" to embed(image), "meta" to mapOf("is_spoofing" to false, "bad_reasons" to emptyList<String>()))
            }
            return MockResponse().setHeader("Content-Type", "application/json").setBody(JSON.toJSONString(body))
        }
    } }

    fun embed(image: ByteArray): List<Double> {
        val random = Random(image.contentHashCode().toLong())
        val vector = List(128) { random.nextGaussian() }
        val length = sqrt(vector.sumOf { it * it })
        return vector.map { it / length }
    }

    /** The bytes of the multipart field "image", or null when the request has none. */
    private fun imagePart(request: RecordedRequest): ByteArray? {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: return null
        val body = request.body.readByteArray()
        val delimiter = "--$boundary".toByteArray()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val next = indexOf(body, delimiter, start + delimiter.size)
            if (next < 0) return null
            val part = body.copyOfRange(start + delimiter.size, next)
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (headerEnd >= 0 && String(part, 0, headerEnd).contains("name=\"image\"")) {
                return part.copyOfRange(headerEnd + 4, part.size - 2)
            }
            start = next
        }
        return null
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        for (i in from..data.size - target.size) {
            if (target.indices.all { data[i + it] == target[it] }) return i
        }
        return -1
    }
}
