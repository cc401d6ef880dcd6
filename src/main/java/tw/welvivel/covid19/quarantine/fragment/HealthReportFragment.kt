/*
 * Runs a spoken health report: streamed speech recognition answers a fixed sequence of prompts
 * while face recognition runs in a loop on the camera preview, and a finished report is uploaded
 * with a Retrofit call. Each final sentence from the ASR callback goes to checkReportQuestion,
 * which parses a body temperature or symptoms into their fields, picks the next prompt and decides
 * whether submit is enabled. Face outcomes are tallied in mFaceResult, and submitHealthReport
 * checks that tally before it builds the upload body. ASR and face recognition start in onResume
 * and stop in onPause, and resetHealthReport clears all answer state and restarts both.
 */
package tw.welvivel.covid19.quarantine.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.orhanobut.logger.Logger
import com.otaliastudios.cameraview.CameraOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.api.APIService
import tw.welvivel.covid19.quarantine.api.service.ChtInterface
import tw.welvivel.covid19.quarantine.api.service.UploadHealthReportBody
import tw.welvivel.covid19.quarantine.asr.AsrCallback
import tw.welvivel.covid19.quarantine.asr.AsrDefine
import tw.welvivel.covid19.quarantine.asr.AsrDefine.LANGUAGE
import tw.welvivel.covid19.quarantine.asr.AsrDelegate
import tw.welvivel.covid19.quarantine.asr.AsrWebSocket
import tw.welvivel.covid19.quarantine.asr.AsrWsParam
import tw.welvivel.covid19.quarantine.face.CameraStateCallback
import tw.welvivel.covid19.quarantine.face.FaceEmbedRejectReason
import tw.welvivel.covid19.quarantine.face.FacePreviewView
import tw.welvivel.covid19.quarantine.face.FaceRecognitionCallback
import tw.welvivel.covid19.quarantine.manager.UserManager

class HealthReportFragment: Fragment() {

    /**
     * One delegate serves the whole fragment lifetime; enableAsr swaps its callback and starts or
     * stops it.
     */
    private val mAsrDelegate = AsrDelegate()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_health_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initButtonEvents()
        initEditableView()
        initAsrLangRadio()
        // initQuestion must run before checkReportQuestion, because ask indexes into the lateinit
        // mQuestionList.
        initQuestion()
        initFacePreview()
        HealthReportHelper.update()

        // With mCurrentQuestion still at -1, this posts the first prompt and leaves submit
        // disabled.
        checkReportQuestion()
    }

    override fun onResume() {
        super.onResume()
        // ASR and the face loop run only while the fragment is resumed. onPause also clears
        // mKeepFaceRecognition, so face callbacks still in flight stop re-arming the loop.
        enableAsrAndFace(true)
    }

    override fun onPause() {
        super.onPause()
        enableAsrAndFace(false)
    }

    private fun initButtonEvents() {
        // Submit stays disabled until checkReportQuestion reaches a step that enables it.
        view!!.findViewById<Button>(R.id.health_report_submit).isEnabled = false
        view!!.findViewById<Button>(R.id.health_report_submit).setOnClickListener {
            submitHealthReport()
        }
        view!!.findViewById<Button>(R.id.health_report_reset).setOnClickListener {
            resetHealthReport()
        }
    }

    private fun initEditableView() {
        // The answer fields are read-only here; only recognized speech fills them.
        view!!.findViewById<EditText>(R.id.health_report_asr_result).isEnabled = false
        view!!.findViewById<EditText>(R.id.health_report_asr_body_temperature).isEnabled = false
        view!!.findViewById<EditText>(R.id.health_report_asr_symptom).isEnabled = false
        view!!.findViewById<EditText>(R.id.health_report_asr_result).movementMethod = ScrollingMovementMethod()

    }

    private fun initAsrLangRadio() {
        val asrLang = getAsrLangSharedPref()
        // Any stored id other than Tai's checks the Chinese button.
        view!!.findViewById<RadioButton>(R.id.radio_asr_chinese).isChecked = (asrLang == LANGUAGE.Chinese)
        view!!.findViewById<RadioButton>(R.id.radio_asr_tai).isChecked = (asrLang == LANGUAGE.Tai)
        view!!.findViewById<RadioGroup>(R.id.radio_asr_lang_group).setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                if (checkedId == view!!.findViewById<RadioButton>(R.id.radio_asr_chinese).id) {
                    saveAsrLangSharedPref(LANGUAGE.Chinese)
                }
                else if (checkedId == view!!.findViewById<RadioButton>(R.id.radio_asr_tai).id) {
                    saveAsrLangSharedPref(LANGUAGE.Tai)
                }
                // Clicking reset clears the answers and restarts ASR. The restart reads the
                // language that was just saved, so the new language takes effect with a fresh
                // question sequence.
                view!!.findViewById<Button>(R.id.health_report_reset).performClick()
            }
        })
    }


    /**
     * Holds five prompts, indexed 0 to 4 by mCurrentQuestion. Once index 4 has been asked,
     * onSentence ignores further speech.
     */
    private lateinit var mQuestionList: ArrayList<String>
    private fun initQuestion() {

        mQuestionList = arrayListOf(
                this.getString(R.string.report_question_1),
                this.getString(R.string.report_question_2),
                this.getString(R.string.report_question_3_1),
                this.getString(R.string.report_question_3_2),
                this.getString(R.string.report_question_4)
        )
    }


    private fun initFacePreview() {
        view!!.findViewById<FacePreviewView>(R.id.face_preview_view).setLifecycleOwner(this)
        view!!.findViewById<FacePreviewView>(R.id.face_preview_view).setCameraStateCallback(object : CameraStateCallback {
            override fun onOpened(options: CameraOptions) {
                // Recognition starts as soon as the camera opens, whatever the value of
                // mKeepFaceRecognition.
                enableFaceRecognition(true)

            }
        })
    }

    /**
     * mKeepFaceRecognition is set before recognition is started or stopped, so callbacks already
     * in flight see the new value when they decide whether to re-arm.
     */
    private fun enableAsrAndFace(enable: Boolean) {
        if (enable) {
            enableAsr(true)
            mKeepFaceRecognition = true
            enableFaceRecognition(true)
        }
        else {
            enableAsr(false)
            mKeepFaceRecognition = false
            enableFaceRecognition(false)
        }
    }

    private var mKeepFaceRecognition = true
    internal fun resetHealthReport() {
        view!!.findViewById<EditText>(R.id.health_report_asr_result).text.clear()
        view!!.findViewById<EditText>(R.id.health_report_asr_symptom).text.clear()
        view!!.findViewById<EditText>(R.id.health_report_asr_body_temperature).text.clear()

        mAsrResultCursorPosition = 0
        mAsrResult.clear()
        mCurrentQuestion = -1
        checkReportQuestion()

        // Stopping and then starting gives ASR a fresh session and restarts the face loop.
        // mFaceResult is replaced afterwards, so earlier tallies no longer count.
        enableAsrAndFace(false)
        enableAsrAndFace(true)
        mFaceResult = FaceResult()
    }

    private var mAsrResultCursorPosition = 0
    private var mAsrResult: ArrayList<String> = ArrayList<String>()
    /**
     * On enable, the callback is installed before start is called. On disable, the delegate is
     * stopped before its callback is cleared.
     */
    private fun enableAsr(enable: Boolean) {
        Logger.v("enable asr " + enable)
        if (enable) {
            mAsrDelegate.setCallback(object : AsrCallback {
                override fun onSentence(display: String, seg: String?, isFinal: Boolean) {
                    // After the last prompt has been asked, further speech is neither shown nor
                    // parsed.
                    if (mQuestionList.size - 1 == mCurrentQuestion) {
                        return
                    }

                    val resultEdit = view!!.findViewById<EditText>(R.id.health_report_asr_result)
                    // Each interim result overwrites everything after mAsrResultCursorPosition, so
                    // a partial hypothesis replaces the previous one instead of piling up. For
                    // example, with the cursor at 12, the text from index 12 to the end becomes
                    // display.
                    resultEdit.text.replace(mAsrResultCursorPosition, resultEdit.text.length, display)
                    keepAsrResultBottom()

                    if (isFinal) {
                        view!!.findViewById<EditText>(R.id.health_report_asr_result).append("\n")
                        // The segmented text is used for parsing when the recognizer supplies it;
                        // otherwise the display text is used.
                        checkReportQuestion(seg ?: display)
                        mAsrResult.add(display)
                        // checkReportQuestion may have appended the next prompt, so the cursor
                        // moves past it and the next interim result starts after the prompt.
                        mAsrResultCursorPosition = resultEdit.text.length
                    }


                }

                override fun onWsState(state: AsrWebSocket.STATE) {
                    // Every state except Connected shows the shared waiting dialog with a status
                    // message, and Connected dismisses it. Because cancelling that dialog goes
                    // back, a user stuck on a busy or failed state can still leave the screen.
                    when (state) {
                        AsrWebSocket.STATE.Connecting -> {
                            showWaitingDialog(getString(R.string.server_connecting))
                        }
                        AsrWebSocket.STATE.Connected -> {
                            hideWaitingDialog()
                        }
                        AsrWebSocket.STATE.ServerBusy -> {
                            showWaitingDialog(getString(R.string.server_busy))
                        }
                        AsrWebSocket.STATE.Failed -> {
                            showWaitingDialog(getString(R.string.server_failed))
                        }
                        AsrWebSocket.STATE.UnAuthorized -> {
                            showWaitingDialog(getString(R.string.server_unauthorized))
                        }
                    }
                }

                override fun onState(state: AsrDefine.STATE) {
                }
            })
            mAsrDelegate.start(AsrWsParam(getAsrLangSharedPref()))
        }
        else {
            // The delegate is stopped before its callback is cleared.
            mAsrDelegate.stop()
            mAsrDelegate.setCallback(null)
        }
    }

    /**
     * Tallies face outcomes since the last reset. Its resultMsgId decides in submitHealthReport
     * whether the report may be sent.
     */
    private var mFaceResult = FaceResult()
    internal fun enableFaceRecognition(enable: Boolean) {
        if (enable) {

            // Each recognize call yields one result. The loop continues by calling this method
            // again from the callback, but only while mKeepFaceRecognition is true.
            view!!.findViewById<FacePreviewView>(R.id.face_preview_view).recognize(object : FaceRecognitionCallback {
                override fun onFaceDetected() {
                   mFaceResult.hasFace = true
                }

                override fun onResult(identical: Boolean, reason: FaceEmbedRejectReason) {
                    Logger.v("face recognition result " + identical + " " + reason)
                    // With no rejection, a match counts as self and a mismatch counts as other.
                    // Spoofing has its own counter, and any reason not listed here counts as bad.
                    when(reason) {
                        FaceEmbedRejectReason.None -> {
                            when (identical) {
                                true -> {
                                    mFaceResult.selfFaceCount++
                                }
                                false -> {
                                    mFaceResult.otherFaceCount++
                                }
                            }
                        }
                        // A blurred face still counts as self when it matches, but a blurred
                        // mismatch counts as bad rather than other.
                        FaceEmbedRejectReason.BlurFace -> {
                            when (identical) {
                                true -> {
                                    mFaceResult.selfFaceCount++
                                }
                                false -> {
                                    mFaceResult.badFaceCount++
                                }
                            }
                        }
                        FaceEmbedRejectReason.Spoofing -> {
                            mFaceResult.spoofingCount++
                        }
                        else -> {
                            mFaceResult.badFaceCount++
                        }
                    }

                    if (mKeepFaceRecognition) {
                        enableFaceRecognition(true)
                    }
                }

                override fun onError(msg: String) {
                    Logger.e("face check error: " + msg)
                    // Errors are retried after a 1000 ms delay, not at once, and only if the loop
                    // is still wanted when the delay ends.
                    Handler().postDelayed({
                        if (mKeepFaceRecognition) {
                            enableFaceRecognition(true)
                        }
                    }, 1000)
                }

            })
        }
        else {
            view!!.findViewById<FacePreviewView>(R.id.face_preview_view).stopRecognition()
        }
    }

    private var chtRequest: ChtInterface = APIService.cht
    private fun submitHealthReport() {
        // a failed face check is reported instead of submitting
        val resultMsgId = mFaceResult.resultMsgId
        // With both ASR and the face loop stopped, no more speech or tallies can change the report
        // while it is judged or uploaded.
        enableAsrAndFace(false)
        if (-1 != resultMsgId) {
            AlertDialog.Builder(requireActivity())
                    .setMessage(resultMsgId)
                    .setPositiveButton(
                            R.string.confirm
                    ) { _, _ -> }
                    .setOnDismissListener {
                        // Dismissing the dialog resets the report, which restarts ASR and the face
                        // loop so the user can answer again.
                        resetHealthReport()
                    }
                    .create()
                    .show()
            return
        }

        //generate health report body
        val body = UploadHealthReportBody(value = arrayListOf(
                "1",
                    "",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time),
                "(" + view!!.findViewById<EditText>(R.id.health_report_asr_body_temperature).text.toString() + ")" + "," + "(" + view!!.findViewById<EditText>(R.id.health_report_asr_symptom).text.toString() + ")",
                view!!.findViewById<EditText>(R.id.health_report_asr_result).text.toString(),
                mAsrResult.joinToString("|"),
                "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} ${android.os.Build.VERSION.RELEASE} ${android.os.Build.VERSION_CODES::class.java.fields.firstOrNull { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.getInt(null) == android.os.Build.VERSION.SDK_INT }?.name}"
                )
        )
        // The body is a positional list: a fixed "1", an empty field, the local time as yyyy-MM-dd
        // HH:mm:ss, "(temperature),(symptoms)", the full on-screen transcript, the final sentences
        // joined by "|", and a device string. That string ends with the name of the
        // Build.VERSION_CODES constant whose value equals SDK_INT, found by reflection; for
        // example, SDK_INT 29 gives "Q". If no constant matches, the template prints "null".
        Logger.v("submit body " + body)

        // Sent as a one-element list, with the key and id taken from UserManager.
        val call: Call<Void> = chtRequest.uploadHealthReport(UserManager.getChtKey(), UserManager.getChtId(), arrayListOf(body))
        showWaitingDialog(getString(R.string.report_submitting))
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Logger.v("upload health report onResponse " + response)
                hideWaitingDialog()
                // The screen was left while waiting (back cancels the dialog), so there is nothing to show.
                if (null == view) return
                // Only an exact 200 counts as success; any other code, including other 2xx codes,
                // takes the error path.
                if (200 == response.code()) {
                    gotoHealthReportDone()
                }
                else {
                    Logger.e("upload health report error code "+response.code())
                    // The error dialog resets the report when it is dismissed, which restarts ASR
                    // and face recognition.
                    showAlertDialog(this@HealthReportFragment.getString(R.string.report_submit_error)) {
                        resetHealthReport()
                    }

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Logger.e("upload health report onFailure " + t.message)
                hideWaitingDialog()
                // Same guard as in onResponse: if the view is gone, nothing is shown.
                if (null == view) return
                showAlertDialog(this@HealthReportFragment.getString(R.string.report_submit_error)) {
                    resetHealthReport()
                }
            }
        })
    }

    private fun saveAsrLangSharedPref(lang: LANGUAGE) {
        // Without a context, the choice is not saved.
        val sharedPref = getContext()?.getSharedPreferences("asr_lang_related", Context.MODE_PRIVATE) ?: return
        sharedPref.edit()?.putInt("asr_lang", lang.id)?.apply()
    }

    private fun getAsrLangSharedPref() : LANGUAGE {
        // With no context or no stored value, Chinese is used.
        val sharedPref = getContext()?.getSharedPreferences("asr_lang_related", Context.MODE_PRIVATE) ?: return LANGUAGE.Chinese
        val lang = sharedPref.getInt("asr_lang", LANGUAGE.Chinese.id)
        return if (lang == LANGUAGE.Tai.id){
            LANGUAGE.Tai
        } else {
            LANGUAGE.Chinese
        }
    }

    private fun keepAsrResultBottom() {
        // Moving the cursor to the end keeps the newest text scrolled into view.
        view!!.findViewById<EditText>(R.id.health_report_asr_result).setSelection(view!!.findViewById<EditText>(R.id.health_report_asr_result).text.length)
    }

    /**
     * These punctuation marks are removed before matching; for example, "三十七度，" becomes "三十七度".
     */
    private val mPunctuationPattern: Pattern = Pattern.compile("[，。?；、！]")
    /**
     * The reluctant prefix and the trailing .* let the temperature appear anywhere in the sentence
     * while matches() still covers the whole string. Group 1 is a tens-and-units number with an
     * optional decimal, degree mark and half; for example, "我三十七點五度" gives group 1 "三十七點五度".
     */
    private val mTemperaturePattern: Pattern = Pattern.compile(".*?([二三四]十[一二三四五六七八九]?(點[零一二三四五六七八九]+)?度?[半]?).*")
    /**
     * A value of -1 means no prompt has been asked yet; otherwise it is the index of the prompt
     * asked last.
     */
    private var mCurrentQuestion = -1
    private fun checkReportQuestion(sentence: String = "")
    {
        // Appends the prompt and moves the interim cursor past it, so recognition output is
        // written after the prompt.
        fun ask(questionIndex: Int) {
            view!!.findViewById<EditText>(R.id.health_report_asr_result).append(mQuestionList[questionIndex])
            mAsrResultCursorPosition = view!!.findViewById<EditText>(R.id.health_report_asr_result).text.length
            keepAsrResultBottom()
            mCurrentQuestion = questionIndex
        }
        val clean = sentence.split(mPunctuationPattern).joinToString("")
        Logger.v("check sentence [" + clean + "]")

        var enableSubmit = false
        // The dispatch uses the prompt being answered, not the one ask sets. So from -1 the first
        // prompt is posted and submit stays off.
        when(mCurrentQuestion) {
            -1 -> {
                ask(0)
            }
            0-> {
                val matcher = mTemperaturePattern.matcher(clean)
                if (matcher.matches()) {
                    view!!.findViewById<EditText>(R.id.health_report_asr_body_temperature).append(matcher.group(1) ?: "")
                    ask(1)
                }
                else {
                    // Without a recognizable temperature, the same prompt is asked again.
                    ask(0)
                }

            }
            1, 2, 3 ->  {
                var contain = false
                // Every listed symptom found in the sentence is appended, comma-separated, so one
                // sentence can add several.
                HealthReportHelper.getSymptomList().forEach { symptom ->
                    if (-1 != clean.indexOf(symptom)) {
                        if (view!!.findViewById<EditText>(R.id.health_report_asr_symptom).text.isNullOrBlank())
                            view!!.findViewById<EditText>(R.id.health_report_asr_symptom).append(symptom)
                        else {
                            view!!.findViewById<EditText>(R.id.health_report_asr_symptom).append("," + symptom)
                        }

                        contain = true
                    }
                }

                // Any symptom found leads to prompt 2, so the user is asked again after each
                // reported symptom.
                if (contain) {
                    ask(2)
                }
                else {
                    // A closing answer counts only from prompts 2 or 3, and only if indexOf finds
                    // the cleaned sentence in getThatsAll's result. From prompt 1 the flow falls
                    // through to prompt 3.
                    if (mCurrentQuestion != 1 && -1 != HealthReportHelper.getThatsAll().indexOf(clean)) {
                        // If no symptom was recorded, the closing phrase itself is written into
                        // the symptom field so that field is not left empty.
                        if (view!!.findViewById<EditText>(R.id.health_report_asr_symptom).text.isNullOrBlank()) {
                            enableSubmit = true
                        }
                        if (enableSubmit)
                            view!!.findViewById<EditText>(R.id.health_report_asr_symptom).append(clean)

                        ask(4)
                    }
                    else {
                        ask(3)
                    }
                }
                // Any answer to prompts 1 to 3 enables submit, overriding the value set above.
                enableSubmit = true
            }
            4 -> {
                // At the final prompt, submit stays enabled whatever is said.
                enableSubmit = true
            }
        }

        view!!.findViewById<Button>(R.id.health_report_submit).isEnabled = enableSubmit
    }


    internal fun gotoHealthReportDone() {
        // The camera preview is closed and destroyed before navigating away.
        view!!.findViewById<FacePreviewView>(R.id.face_preview_view).close()
        view!!.findViewById<FacePreviewView>(R.id.face_preview_view).destroy()

        findNavController().navigate(R.id.action_healthReportFragment_to_healthReportDoneFragment)
    }

    /**
     * Created lazily and reused; hideWaitingDialog only dismisses it, so later calls show the same
     * instance again.
     */
    private var mWaitingDialog: AlertDialog? = null
    // The latest message. The show listener reads it, so a show still pending can't bring back an
    // older one.
    private var mWaitingMessage = ""
    private fun showWaitingDialog(msg : String) {
        // One dialog is reused across states. The message is applied in the show listener, or at
        // once while the dialog is already showing, since show then fires no listener.
        if (mWaitingDialog == null) {
            @SuppressLint("InflateParams")
            val dialogView = layoutInflater.inflate(R.layout.waiting_dialog, null)
            mWaitingDialog = AlertDialog.Builder(requireContext()).setView(dialogView).create()
        }
        // Stored before any show, so a show listener that fires later displays this latest
        // message.
        mWaitingMessage = msg
        if (mWaitingDialog!!.isShowing) mWaitingDialog!!.findViewById<TextView>(R.id.wait_dialog_msg)?.text = msg
        mWaitingDialog!!.setCanceledOnTouchOutside(false)
        mWaitingDialog!!.setOnShowListener {
            mWaitingDialog?.findViewById<TextView>(R.id.wait_dialog_msg)?.text = mWaitingMessage
        }
        mWaitingDialog!!.setOnCancelListener {
            // Back still cancels the dialog, though outside touches do not, and cancelling leaves
            // the screen. The upload callbacks check view for this case.
            activity?.onBackPressed()
        }
        mWaitingDialog!!.show()
    }

    internal fun hideWaitingDialog() {
        mWaitingDialog?.dismiss()
    }

    /**
     * onDismiss runs however the dialog is closed, whether by the confirm button or by back.
     */
    internal fun showAlertDialog(msg: String, onDismiss: () -> Unit = {}) {
        AlertDialog.Builder(requireActivity())
                .setMessage(msg)
                .setPositiveButton(
                        R.string.confirm
                ) { _, _ -> }
                .setOnDismissListener {
                    onDismiss()
                }
                .create()
                .show()
    }

}
