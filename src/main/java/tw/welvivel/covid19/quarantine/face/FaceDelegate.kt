/*
 * Runs face registration and recognition on a CameraView. Each snapshot is decoded, faces are
 * counted on the device with Firebase detection, and a one-face picture is uploaded to the
 * embedding server, whose reply queryEmbed maps to an embedding and a FaceEmbedRejectReason.
 * Registration keeps taking snapshots until FaceEmbedHelper holds enough accepted embeddings.
 * Recognition takes one snapshot and compares the returned embedding with the stored ones by dot
 * product. Session counters let the stop calls cancel work that is already running. setCameraView
 * must come first, and results reach callers on the thread that built this object.
 */
package tw.welvivel.covid19.quarantine.face

import android.graphics.Bitmap
import android.os.Handler

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.orhanobut.logger.Logger
import com.otaliastudios.cameraview.BitmapCallback
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelector

import java.io.File
import java.io.IOException
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import tw.welvivel.covid19.quarantine.R

// The face embedding server, a setting (a system property) whose default is the live server
val faceEndpoint: String = System.getProperty("quarantine.face.url", "https://face-service.example/get_embed")
/**
 * One OkHttp client shared by every FaceDelegate; queryEmbed uses enqueue, so uploads never block
 * the caller.
 */
val client = OkHttpClient()

class FaceDelegate {
    private lateinit var mCameraView: CameraView
    // register and recognize increment these and capture the new value; the stop calls increment
    // again, so callbacks holding the old value drop out. E.g. register makes it 2, stopRegister
    // makes it 3, and a later picture callback sees 2 != 3 and quits.
    private var mRegisterSession = 1
    private var mRecognitionSession = 1
    // Bound to the Looper of the constructing thread; network results are posted here so callback
    // code doesn't run on OkHttp's worker thread.
    private val mHandler: Handler = Handler()

    // A stored embedding matches only when its dot product with the new one is strictly above 0.5.
    private val mSimilarityThreshold = 0.5
    // Only the face count is used, so fast mode is enough.
    private val mFaceDetectionOpt =
        FirebaseVisionFaceDetectorOptions.Builder()
            .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
            .build()
    private val mFaceDetector = FirebaseVision.getInstance().getVisionFaceDetector(mFaceDetectionOpt)


    fun setCameraView(cameraView: CameraView) {
        // Replacing a view clears every listener on the old one, so earlier sessions stop getting
        // its pictures.
        if (this::mCameraView.isInitialized) {
            mCameraView.clearCameraListeners()
        }
        mCameraView = cameraView
        // keep preview sizes within 480x640
        mCameraView.setPreviewStreamSize(object : SizeSelector {
            override fun select(source: MutableList<Size>): MutableList<Size> {
                Logger.v("preview available size list: $source")
                // E.g. from [480x640, 720x1280] only 480x640 is kept.
                return source.filterTo(mutableListOf()) {
                    it.width <= 480 && it.height <= 640
                }
            }
        })
    }

    fun startRecord() {
        // Each video goes to the app's private files directory, named by the current epoch
        // milliseconds.
        val store = mCameraView.context.filesDir
        val timestamp = Calendar.getInstance().timeInMillis
        val videoFile = File(store, "$timestamp.mp4")

        val cameraListener = object : CameraListener() {
        }

        mCameraView.addCameraListener(cameraListener)
        mCameraView.takeVideo(videoFile)
    }

    fun stopRecord() {
        mCameraView.stopVideo()
    }

    fun register(cb: FaceRegisterCallback) {
        // The stored embeddings are wiped up front, so the old registration is lost even if this
        // one is stopped before finishing.
        FaceEmbedHelper.clearEmbed()

        val curRegisterSession = ++mRegisterSession

        val cameraListener: CameraListener = object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                Logger.v("register picture size: ${result.size}")
                // Kept because inside the nested callback objects below, this no longer refers to
                // the listener.
                val listenerObj = this

                // Each asynchronous step repeats this check, because stopRegister or a new
                // register can run between steps.
                if (curRegisterSession != mRegisterSession) {
                    mCameraView.removeCameraListener(this)
                    return
                }

                result.toBitmap(object : BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        if (curRegisterSession != mRegisterSession) {
                            mCameraView.removeCameraListener(listenerObj)
                            return
                        }

                        bitmap?.let {
                            mFaceDetector.detectInImage(FirebaseVisionImage.fromBitmap(bitmap)).addOnSuccessListener { faces ->
                                Logger.v("face count: ${faces.size}")


                                if (curRegisterSession != mRegisterSession) {
                                    mCameraView.removeCameraListener(listenerObj)
                                    return@addOnSuccessListener
                                }

                                // Zero or several faces: report why and retry with a new snapshot,
                                // without calling the server.
                                if (1 != faces.size) {
                                    if (faces.isEmpty()) {
                                        cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_register_hint))
                                    } else {
                                        cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_register_multi_face))
                                    }
                                    // The new snapshot comes back to this same listener's
                                    // onPictureTaken, which forms the registration loop.
                                    mCameraView.takePictureSnapshot() // take another
                                } else {

                                    // Progress is reported before the upload, with the count
                                    // stored so far.
                                    cb.onProgress(FaceEmbedHelper.getEmbed().size, FaceEmbedHelper.getEmbedTargetSize())
                                    // The picture's own bytes are uploaded, not the decoded
                                    // bitmap.
                                    queryEmbed(result.data, object : FaceQueryEmbedCallback {
                                        override fun onSuccess(embed: FloatArray?, reason: FaceEmbedRejectReason) {
                                            if (curRegisterSession != mRegisterSession) {
                                                mCameraView.removeCameraListener(listenerObj)
                                                return
                                            }

                                            // Only an accepted, non-empty embedding is stored; any
                                            // other reason, even BlurFace with an embedding, just
                                            // triggers a retry with no message to the caller.
                                            if (FaceEmbedRejectReason.None == reason && embed?.isEmpty() == false) {
                                                FaceEmbedHelper.saveEmbed(embed)
                                                // With a target of 1: clearEmbed leaves 0, saveEmbed
                                                // makes 1, and needRegister is 1 > 1, which is
                                                // false, so the first accepted embedding ends
                                                // registration.
                                                if(!FaceEmbedHelper.needRegister()) {
                                                    cb.onSuccess()
                                                    // don't take another
                                                    mCameraView.removeCameraListener(listenerObj)
                                                } else {
                                                    cb.onProgress(FaceEmbedHelper.getEmbed().size, FaceEmbedHelper.getEmbedTargetSize())
                                                    mCameraView.takePictureSnapshot() // take another
                                                }
                                            } else {
                                                mCameraView.takePictureSnapshot() // take another
                                            }
                                        }

                                        override fun onError(msg: String) {
                                            if (curRegisterSession != mRegisterSession) {
                                                mCameraView.removeCameraListener(listenerObj)
                                                return
                                            }

                                            Logger.e("face register error $msg")
                                            cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_system_error))
                                            // A failed upload waits one second before retrying, so
                                            // a failing server isn't called in a tight loop.
                                            mHandler.postDelayed(
                                                { mCameraView.takePictureSnapshot() },
                                                1000
                                            )
                                        }
                                    })
                                }
                            } // onSuccessListener
                        } ?: kotlin.run {
                            // Decoding gave no bitmap: report it and try another snapshot.
                            cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_can_not_take_picture))
                            mCameraView.takePictureSnapshot() // take another
                        }
                    }
                })
            }
        }

        mCameraView.addCameraListener(cameraListener)
        mCameraView.takePictureSnapshot()
    }

    fun stopRegister() {
        // The listener stays attached until its next callback sees the session change and removes
        // itself; a snapshot already requested still arrives and is discarded.
        mRegisterSession++
    }

    fun recognize(cb: FaceRecognitionCallback) {
        // Recognition needs at least one stored embedding, whether in memory or in preferences.
        if (FaceEmbedHelper.getEmbed().isNullOrEmpty()) {
            cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_not_registered))
            return
        }

        val curSession = ++mRecognitionSession

        val cameraListener: CameraListener = object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                Logger.v("recognize picture size: ${result.size}")

                // Removed at the first picture, so each recognize call yields at most one result,
                // with no retry loop.
                mCameraView.removeCameraListener(this)

                if (curSession != mRecognitionSession) {
                    return
                }

                result.toBitmap(object : BitmapCallback {
                    override fun onBitmapReady(bitmap: Bitmap?) {
                        if (curSession != mRecognitionSession) {
                            return
                        }
                        bitmap?.let {
                            mFaceDetector.detectInImage(FirebaseVisionImage.fromBitmap(bitmap)).addOnSuccessListener { faces ->
                                Logger.v("face count: ${faces.size}")

                                if (curSession != mRecognitionSession) {
                                    return@addOnSuccessListener
                                }

                                if (faces.size > 0) {
                                    // Sent for any positive face count, before the result, even
                                    // when several faces then cause a rejection.
                                    cb.onFaceDetected()

                                    if (1 != faces.size) {
                                        // Several faces are rejected on the device without calling
                                        // the server.
                                        cb.onResult(false, FaceEmbedRejectReason.MultiFace)
                                    } else {
                                        queryEmbed(result.data, object : FaceQueryEmbedCallback {
                                            override fun onSuccess(embed: FloatArray?, reason: FaceEmbedRejectReason) {
                                                if (curSession != mRecognitionSession) {
                                                    return
                                                }
                                                // embed?.isNotEmpty() is a nullable Boolean, so only
                                                // true leads to a comparison. The server's reason is
                                                // passed unchanged, so a BlurFace reply that still
                                                // carries an embedding can report identical = true.
                                                cb.onResult(
                                                    embed?.isNotEmpty().let {
                                                        if (it == true) {
                                                            isIdentical(embed)
                                                        } else {
                                                            false
                                                        }
                                                    }, reason
                                                )
                                            }

                                            override fun onError(msg: String) {
                                                if (curSession != mRecognitionSession) {
                                                    return
                                                }

                                                Logger.e("face recognition error $msg")
                                                cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_system_error))
                                            }
                                        })
                                    }
                                } else {
                                    // No face: rejected on the device with no upload.
                                    cb.onResult(false, FaceEmbedRejectReason.NoFace)
                                }
                            } // success listener
                        } ?: kotlin.run {
                            // Unlike registration, recognition does not retry after a failed
                            // decode.
                            cb.onError(FaceEmbedHelper.getContext().getString(R.string.report_face_can_not_take_picture))
                        }
                    }
                })
            }
        }

        mCameraView.addCameraListener(cameraListener)
        mCameraView.takePictureSnapshot()
    }

    fun stopRecognition() {
        mRecognitionSession++
    }

    // dot product against each registered embedding, matched when any exceeds the threshold
    private fun isIdentical(embed: FloatArray?): Boolean {
        if (FaceEmbedHelper.getEmbed().isNullOrEmpty()) {
            return false
        }

        // Any stored embedding above the threshold is a match. E.g. [0.6, 0.8]·[0.6, 0.8] = 1.0
        // matches, while [1, 0]·[0, 1] = 0 does not.
        for (savedEmbedding in FaceEmbedHelper.getEmbed()) {
            var similarity = 0.0
            var i = 0
            // embed must be non-null here; its entries are paired by position with the stored
            // array's entries.
            for (v in embed!!) {
                similarity += (v * savedEmbedding[i++]).toDouble()
            }

            if (similarity > mSimilarityThreshold) {
                return true
            }
        }

        return false
    }

    private fun queryEmbed(bitmapData: ByteArray, cb: FaceQueryEmbedCallback) {
        // Sends the picture as a multipart form field named image; the reply arrives on an OkHttp
        // thread and each outcome is posted back to mHandler.
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "image", "face.jpeg", RequestBody.create(
                    MediaType.parse("application/octet-stream"),
                    bitmapData
                )
            )
            .build()
        val request: Request = Request.Builder()
            .header("x-api-key", "YOUR_API_KEY")
            .post(requestBody)
            .url(faceEndpoint)
            .build()
        client.newCall(request).enqueue(object : Callback {
            // Network failures go to onError; a null exception message is passed as the text
            // "null".
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("get embed error $e")
                mHandler.post { cb.onError(e.message.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val res = response.body()?.string()

                    // A reply that parses to null becomes an empty object instead of throwing.
                    val resObj = JSON.parseObject(res) ?: JSONObject()
                    Logger.v(resObj.toString())

                    // A nonzero error_code maps to a reason with no embedding: 1 gives NoFace, 2
                    // gives MultiFace, and any other value gives BadFace. A missing or zero code
                    // falls through to the checks below.
                    if (resObj.containsKey("error_code") && resObj.getIntValue("error_code") != 0) {
                        when (resObj.getIntValue("error_code")) {

                            1 -> mHandler.post {
                                cb.onSuccess(
                                    null,
                                    FaceEmbedRejectReason.NoFace
                                )
                            }
                            2 -> mHandler.post {
                                cb.onSuccess(
                                    null,
                                    FaceEmbedRejectReason.MultiFace
                                )
                            }
                            else -> mHandler.post {
                                cb.onSuccess(
                                    null,
                                    FaceEmbedRejectReason.BadFace
                                )
                            }
                        }
                    } else {

                        if (resObj.containsKey("meta")) {
                            // The spoofing flag is checked before the data, so a spoofed picture
                            // is rejected even if it carries an embedding.
                            val isSpoofing = resObj.getJSONObject("meta").getBoolean("is_spoofing")
                            if (isSpoofing) {
                                mHandler.post {
                                    cb.onSuccess(
                                        null,
                                        FaceEmbedRejectReason.Spoofing
                                    )
                                }
                                // return leaves onResponse, so exactly one callback is posted for
                                // this reply.
                                return
                            }
                        }

                        if (resObj.containsKey("data")) {
                            val dataObj: JSONArray = resObj.getJSONArray("data")
                            // Entries that don't parse count as 0.0; an empty array gives NoEmbed.
                            val embed: FloatArray = FaceEmbedHelper.fillJsonDataToArray(dataObj)

                            if (embed.isEmpty()) {
                                mHandler.post {
                                    cb.onSuccess(
                                        null,
                                        FaceEmbedRejectReason.NoEmbed
                                    )
                                }
                            } else {

                                if (resObj.containsKey("meta")) {
                                    // Any non-empty bad_reasons list is reported as BlurFace, but
                                    // the embedding is still passed along.
                                    if (resObj.getJSONObject("meta").getJSONArray("bad_reasons")?.isNotEmpty() == true) {
                                        mHandler.post { cb.onSuccess(embed,
                                            FaceEmbedRejectReason.BlurFace
                                        ) }
                                        return
                                    }
                                }

                                mHandler.post { cb.onSuccess(embed,
                                    FaceEmbedRejectReason.None
                                ) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Parse or type errors anywhere in the reply end in onError rather than
                    // crashing the OkHttp thread.
                    Logger.e("unknown face response: $e")
                    mHandler.post { cb.onError(e.message.toString()) }
                }
            }
        })
    }
}
