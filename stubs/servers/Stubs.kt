// Starts the stand-in servers of this folder on 127.0.0.1, once, and points the app's address
// settings at them.
package stubs.servers

import java.net.InetAddress
import java.util.logging.Level
import okhttp3.mockwebserver.MockWebServer

object Stubs {
    val cht = ChtStub()
    val symptom = SymptomStub()
    val face = FaceStub()
    val asr = AsrStub()

    init {
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val loopback = InetAddress.getByName("127.0.0.1")
        listOf(cht.server, symptom.server, face.server, asr.server).forEach { it.start(loopback, 0) }
        System.setProperty("quarantine.cht.url", "http://127.0.0.1:${cht.server.port}/")
        System.setProperty("quarantine.symptom.url", "http://127.0.0.1:${symptom.server.port}/")
        System.setProperty("quarantine.face.url", "http://127.0.0.1:${face.server.port}/get_embed")
        System.setProperty("quarantine.asr.url", "ws://127.0.0.1:${asr.server.port}/asr")
    }

    /** Makes sure the servers run; they stop with the JVM. */
    fun start() = this
}
