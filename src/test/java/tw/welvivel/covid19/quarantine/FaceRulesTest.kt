/*
 * Pins the face rules: the verdict FaceResult draws from its counters, and how FacePreviewView
 * turns a scripted answer from the face stub server into an identical flag and a reject reason.
 * Each recognition starts listening, hands the camera one picture and waits until a callback
 * arrives.
 */
package tw.welvivel.covid19.quarantine

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.deliverPicture
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.BadFace
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.BlurFace
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.MultiFace
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.NoEmbed
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.NoFace
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.None
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason.Spoofing
import tw.welvivel.covid19.quarantine.face.FacePreviewView
import tw.welvivel.covid19.quarantine.face.FaceRecognitionCallback
import tw.welvivel.covid19.quarantine.fragment.FaceResult

@RunWith(RobolectricTestRunner::class)
class FaceRulesTest {

    @Test
    fun faceResultVerdicts() {
        // No face gives the no-face hint, while a face alone passes with -1.
        assertEquals(R.string.report_face_no_face_hint, FaceResult().resultMsgId)
        assertEquals(-1, FaceResult(hasFace = true).resultMsgId)
        // With 3 own faces, 6 spoofed counts fail but 5 pass.
        assertEquals(R.string.report_face_not_self, FaceResult(true, selfFaceCount = 3, spoofingCount = 6).resultMsgId)
        assertEquals(-1, FaceResult(true, selfFaceCount = 3, spoofingCount = 5).resultMsgId)
        // One own face against 2 others fails, while 2 against 2 passes.
        assertEquals(R.string.report_face_not_self, FaceResult(true, selfFaceCount = 1, otherFaceCount = 2).resultMsgId)
        assertEquals(-1, FaceResult(true, selfFaceCount = 2, otherFaceCount = 2).resultMsgId)
        // A bad face with no own face fails, yet 1 own face outweighs 3 bad ones.
        assertEquals(R.string.report_face_bad_face, FaceResult(true, badFaceCount = 1).resultMsgId)
        assertEquals(-1, FaceResult(true, selfFaceCount = 1, badFaceCount = 3).resultMsgId)
    }

    /** Recognition of one picture against a registered face (1, 0), with the server's answer
     *  scripted here. */
    @Test
    fun recognitionWeighsTheServersAnswer() {
        // The queue dispatcher answers requests in the order responses were enqueued, so each
        // recognize call gets the answer it enqueued.
        val server = Stubs.start().face.server.apply { dispatcher = QueueDispatcher() }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val preview = LayoutInflater.from(activity).inflate(R.layout.fragment_health_report_face_register, null)
            .findViewById<FacePreviewView>(R.id.report_face_register_preview)
        // The registered embedding is the unit vector (1, 0), so the similarity of a unit answer
        // is its first component.
        FaceEmbedHelper.saveEmbed(floatArrayOf(1f, 0f))
        val face = picture(Color.GRAY, Color.rgb(230, 190, 160))

        // Returns the onError message string or the onResult pair; a null answer enqueues nothing.
        fun recognize(answer: String?, picture: ByteArray = face): Any {
            answer?.let { server.enqueue(MockResponse().setBody(it)) }
            var result: Any? = null
            preview.recognize(object : FaceRecognitionCallback {
                override fun onError(msg: String) { result = msg }
                override fun onFaceDetected() {}
                override fun onResult(identical: Boolean, reason: FaceEmbedRejectReason) { result = Pair(identical, reason) }
            })
            preview.findViewById<CameraView>(R.id.camera_preview).deliverPicture(picture, 64, 64)
            waitFor { result != null }
            return result!!
        }
        fun embed(data: String, spoofing: Boolean = false, badReasons: String = "") =
            """{"data": $data, "meta": {"is_spoofing": $spoofing, "bad_reasons": [$badReasons]}}"""

        // similarity above 0.5 is the same person
        assertEquals(Pair(false, None), recognize(embed("[0.5, 0.8660254]")))
        // 0.6² + 0.8² is 1 and 0.6 is above 0.5, so this matches, while (0.5, 0.866) sits exactly
        // at the limit and does not.
        assertEquals(Pair(true, None), recognize(embed("[0.6, 0.8]")))
        // error codes
        assertEquals(Pair(false, NoFace), recognize("""{"error_code": 1}"""))
        assertEquals(Pair(false, MultiFace), recognize("""{"error_code": 2}"""))
        assertEquals(Pair(false, BadFace), recognize("""{"error_code": 9}"""))
        // spoofing wins over a matching embedding, blur keeps it
        assertEquals(Pair(false, Spoofing), recognize(embed("[0.6, 0.8]", spoofing = true)))
        assertEquals(Pair(true, BlurFace), recognize(embed("[0.6, 0.8]", badReasons = "\"blur\"")))
        // An empty data array leaves no embedding to compare.
        assertEquals(Pair(false, NoEmbed), recognize(embed("[]")))
        // A body that is not JSON ends in onError with the system error text instead of a verdict.
        assertEquals(activity.getString(R.string.report_face_system_error), recognize("not json"))
        // no face in the picture: the server is not asked
        val asked = server.requestCount
        assertEquals(Pair(false, NoFace), recognize(null, picture(Color.GRAY)))
        // An unchanged request count proves the faceless picture was judged locally.
        assertEquals(asked, server.requestCount)
    }
}
