/*
 * End-to-end Robolectric tests of the spoken health report. A scripted microphone feeds queued
 * speech to the speech stub, the camera gets pictures for the face stub, and a submitted report
 * lands as a health_report row on the cht stub. start prepares the camera, the microphone and the
 * registered face before the screen is built. answer walks the questions and waits until face
 * recognition has asked the server and armed for the next picture. The After method checks that
 * every test leaves the microphone stopped. Fields are built per test instance, so each test signs
 * in afresh.
 */
package tw.welvivel.covid19.quarantine

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.deliverPicture
import com.otaliastudios.cameraview.listenerCount
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.activity.HealthReportActivity
import tw.welvivel.covid19.quarantine.activity.menu.ReportNotificationControl
import tw.welvivel.covid19.quarantine.api.service.ResRegisterPhone
import tw.welvivel.covid19.quarantine.asr.AsrDelegate
import tw.welvivel.covid19.quarantine.asr.AsrWsParam
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper
import tw.welvivel.covid19.quarantine.fragment.HealthReportHelper
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class HealthReportTest {

    /** The microphone: what is said, in real-time chunks, then silence (zero bytes). */
    private val speech = LinkedBlockingQueue<Byte>()
    /**
     * Counts every microphone read; a count that stops growing shows recording has ended.
     */
    private val reads = AtomicInteger()
    /**
     * The same picture registers the face and answers with it, so the own-face path matches.
     */
    private val face = picture(Color.GRAY, Color.rgb(230, 190, 160))
    private val deviceId = signIn("0988000001", record(3, 5))
    /**
     * Kept for its side effect of storing the role status before the screen opens.
     */
    private val status = UserManager.updateRoleStatus("3", rocDate(5)) // as the status screen stores it
    private lateinit var controller: ActivityController<HealthReportActivity>
    private val activity get() = controller.get()
    private val navController: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.health_report_nav_host_fragment) as NavHostFragment).navController

    private fun field(id: Int) = activity.findViewById<EditText>(id).text.toString()

    /**
     * Queues the UTF-8 bytes followed by a newline, one byte per element, for the microphone to
     * hand out.
     */
    private fun say(words: String) = "$words\n".toByteArray().forEach { speech.add(it) }

    /**
     * Each read sleeps 20 ms to pace the stream, copies queued bytes until the queue runs dry and
     * leaves the rest of the buffer untouched. It always reports the full size, so reading never
     * ends.
     */
    private fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            reads.incrementAndGet()
            Thread.sleep(20)
            for (i in offset until offset + size) data[i] = speech.poll() ?: break
            return size
        }
    })

    private fun start() {
        frontCameraAndPermissions()
        microphone()
        // The registered embedding is the one the face stub computes for the own-face picture,
        // turned into floats.
        FaceEmbedHelper.saveEmbed(Stubs.face.embed(face).map { it.toFloat() }.toFloatArray())
        controller = Robolectric.buildActivity(HealthReportActivity::class.java).setup()
        assertEquals(R.id.healthReportFragment, navController.currentDestination!!.id)
        // Ready when the first question is shown and no queued speech is left.
        waitFor { field(R.id.health_report_asr_result) == activity.getString(R.string.report_question_1) && !speech.isNotEmpty() }
    }

    /** Answers the questions aloud, with the face in the pictures the camera takes. */
    private fun answer(pictureOfFace: ByteArray) {
        say("三十六點五度")
        waitFor { field(R.id.health_report_asr_body_temperature) == "三十六點五度" }
        say("咳嗽")
        waitFor { field(R.id.health_report_asr_symptom) == "咳嗽" }
        say("沒有")
        // The submit button enabling marks the end of the questions.
        waitFor { activity.findViewById<Button>(R.id.health_report_submit).isEnabled }
        // Baseline for seeing that this picture made the face server be asked.
        val asked = Stubs.face.server.requestCount
        val camera = activity.findViewById<CameraView>(R.id.camera_preview)
        camera.deliverPicture(pictureOfFace, 64, 64)
        // once the server is asked, recognition waits for the answer, then for the next picture
        waitFor { Stubs.face.server.requestCount > asked && camera.listenerCount > 1 }
        activity.findViewById<Button>(R.id.health_report_submit).performClick()
    }

    private fun dialogMessage(): CharSequence {
        // Waits for a showing dialog that carries a message, since the waiting dialog comes first.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
    }

    /** Leaving the report stops the microphone. It and the speech connection close on other
     *  threads, whose last events are let through before the next test resets the main looper. */
    @After
    fun leavingStopsTheMicrophone() {
        // Skipped when the test never built the screen or already destroyed it.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        assertMicrophoneStops()
    }

    private fun assertMicrophoneStops() {
        // Five rounds of sleep and idle let events from other threads reach the main looper and
        // run. Then 200 ms with no new read proves the microphone stopped; at one read per 20 ms,
        // about ten would otherwise occur.
        repeat(5) { Thread.sleep(100); idle() }
        val before = reads.get()
        Thread.sleep(200)
        assertEquals("the microphone still records", before, reads.get())
    }

    /**
     * Null when no dialog is up or the dialog is not the waiting one.
     */
    private fun waitingMessage() = ShadowAlertDialog.getLatestAlertDialog()?.findViewById<TextView>(R.id.wait_dialog_msg)?.text?.toString()

    @Test
    fun spokenAnswersWithTheOwnFaceAreReported() {
        start()
        answer(face)
        waitFor { navController.currentDestination!!.id == R.id.healthReportDoneFragment }
        val row = Stubs.cht.rows(deviceId, "health_report").single().json
        // Index 3 of the row's value holds the temperature and the symptom, each in parentheses,
        // joined by a comma.
        assertEquals("(三十六點五度),(咳嗽)", row.getJSONArray("value").getString(3))
        assertNotNull(UserManager.getLastReportDate())
        assertTrue(HealthReportHelper.getSymptomList().contains("喉嚨痛")) // from the symptom server

        // the first report offers the reminders, then returns to the status screen
        activity.findViewById<Button>(R.id.health_report_go_to_mainactivity).performClick()
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.notification_dialog_message), shadowOf(prompt).message)
        // Accepting turns the reminders on and finishes the screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ReportNotificationControl.isEnable)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anotherFaceFailsTheCheckAndResetsTheForm() {
        start()
        // A picture in other colours comes back as a different face.
        answer(picture(Color.BLUE, Color.YELLOW))
        assertEquals(activity.getString(R.string.report_face_not_self), dialogMessage())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        idle()
        // Dismissing clears the answers, asks the first question again and uploads nothing.
        assertEquals("", field(R.id.health_report_asr_body_temperature))
        assertEquals(activity.getString(R.string.report_question_1), field(R.id.health_report_asr_result))
        assertTrue(Stubs.cht.rows(deviceId, "health_report").isEmpty())
    }

    @Test
    fun uploadRefusedByTheServerShowsTheError() {
        // Stores a key the test expects the cht stub to refuse, so the upload fails.
        UserManager.updateUserInfo("0988000001", ResRegisterPhone(deviceId, "not-the-key"))
        start()
        answer(face)
        assertEquals(activity.getString(R.string.report_submit_error), dialogMessage())
    }

    @Test
    fun leavingWhileTheReportUploadsIgnoresTheLateAnswer() {
        start()
        answer(face)
        // back on the waiting dialog leaves the screen, which is gone before the server answers
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // The screen is destroyed before the upload's answer arrives.
        controller.pause().stop().destroy()
        // Once the row reaches the stub, the answer is on its way. The sleep and idle let it
        // arrive at the destroyed screen, and the test passes if nothing throws.
        waitFor { Stubs.cht.rows(deviceId, "health_report").isNotEmpty() }
        Thread.sleep(300)
        idle()
    }

    @Test
    fun refusedSpeechConnectionsShowWhyUntilTheServerAccepts() {
        // Two refusals are queued, a busy one with a detail and then an error with none; the next
        // connection is accepted.
        Stubs.asr.refusals.addAll(listOf(mapOf("status" to "busy", "detail" to "code=507"), mapOf("status" to "error")))
        start()
        waitFor { waitingMessage() == activity.getString(R.string.server_busy) }
        // the clock runs on, so the retries come: after 3 s for a busy server, else after 1 s
        val clock = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        waitFor { clock(); waitingMessage() == activity.getString(R.string.server_failed) } // a refusal with no detail
        waitFor { clock(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false } // accepted
    }

    @Test
    fun startingTheSameLanguageAgainStopsTheEarlierRecording() {
        microphone()
        // Runs the recognizer alone, without a screen, against the scripted microphone.
        val recognizer = AsrDelegate()
        recognizer.start(AsrWsParam())
        waitFor { reads.get() > 0 }
        // A second start with the same parameters while the first records, followed by one stop,
        // must leave no recording running.
        recognizer.start(AsrWsParam())
        recognizer.stop()
        assertMicrophoneStops()
    }

    @Test
    fun questionnaireAsksAgainUntilAnsweredAndClosesOnlyAfterAFollowUp() {
        start()
        val asked = { field(R.id.health_report_asr_result) }
        say("不知道")
        // An answer with no temperature is echoed, and the first question follows again.
        waitFor { asked().endsWith("不知道\n" + activity.getString(R.string.report_question_1)) }
        say("我三十七度半")
        // Only the temperature words are kept from the sentence.
        waitFor { field(R.id.health_report_asr_body_temperature) == "三十七度半" }
        say("沒有")
        waitFor { asked().endsWith(activity.getString(R.string.report_question_3_2)) }
        // The first 沒有 leads to the follow-up question and fills no symptom; the second one
        // answers it.
        assertEquals("", field(R.id.health_report_asr_symptom))
        say("沒有")
        waitFor { asked().endsWith(activity.getString(R.string.report_question_4)) }
        assertEquals("沒有", field(R.id.health_report_asr_symptom))
        assertTrue(activity.findViewById<Button>(R.id.health_report_submit).isEnabled)

        // Taiwanese restarts the questionnaire on its own speech server connection
        activity.findViewById<RadioButton>(R.id.radio_asr_tai).isChecked = true
        waitFor { asked() == activity.getString(R.string.report_question_1) }
        while (true) {
            // takeRequest returns null after 10 s, and the !! then fails the test if no request
            // for the Taiwanese token came.
            val request = Stubs.asr.server.takeRequest(10, TimeUnit.SECONDS)!!
            if (request.path.endsWith("token=ASR_TAI_TOKEN_PLACEHOLDER")) break
        }
    }
}
