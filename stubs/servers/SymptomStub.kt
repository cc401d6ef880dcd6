// Stand-in for the symptom list server (YatingInterface), which can't be reached here: answers the
// symptoms of stubs/data/symptoms.json, or of its caller. Listens on 127.0.0.1 only.
package stubs.servers

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class SymptomStub {

    /** The JSON array of symptoms it answers. */
    var symptoms: String = File("stubs/data/symptoms.json").readText()

    val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = when {
            request.requestUrl.encodedPath() != "/symptom" -> MockResponse().setResponseCode(404)
            request.getHeader("x-api-key").isNullOrEmpty() -> MockResponse().setResponseCode(401)
            else -> MockResponse().setHeader("Content-Type", "application/json").setBody(symptoms)
        }
    } }
}
