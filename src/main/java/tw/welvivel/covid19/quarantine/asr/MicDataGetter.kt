/*
 * Streams mono 16-bit PCM from the microphone as an endless AudioDataGetter source, reading one
 * AsrDefine.AudioChunkConfig.chunkSize chunk per call. The constructor only logs a failure and
 * leaves mRecorder uninitialized, so callers check isReady, then call start, pull chunks with
 * getData, and end with close.
 */
package tw.welvivel.covid19.quarantine.asr

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.orhanobut.logger.Logger

class MicDataGetter: AudioDataGetter() {

    lateinit var mRecorder: AudioRecord

    init {
        try {
            // The internal buffer holds four chunks, so audio still has room if getData is called
            // late.
            mRecorder = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    AsrDefine.AudioChunkConfig.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AsrDefine.AudioChunkConfig.chunkSize * 4
            )
        }
        catch (e: Exception) {
            Logger.e("exception: $e")
        }

    }

    override fun isReady(): Boolean {
        if (this::mRecorder.isInitialized) {
            if (mRecorder.state == AudioRecord.STATE_INITIALIZED) {
                return true
            }
        }

        return false
    }

    override fun start() {
        // Only valid after isReady returned true; an uninitialized mRecorder throws here.
        mRecorder.startRecording()
    }

    override fun getData(): ByteArray? {
        val bufSize = bufferSize()
        val data = ByteArray(bufSize)
        // Only the bytes read are returned; a negative count is a read error, given as null.
        val read = mRecorder.read(data, 0, bufSize)
        if (read < 0) return null

        // If a read returns, say, 100 bytes, the result is 100 bytes long, not bufferSize.
        return data.copyOf(read)
    }

    override fun close() {
        // Nothing to release when the constructor failed.
        if (!this::mRecorder.isInitialized) return
        // stop is only legal on an initialized recorder; release runs either way.
        if (mRecorder.state == AudioRecord.STATE_INITIALIZED) {
            mRecorder.stop()
        }
        mRecorder.release()
    }

    override fun bufferSize(): Int {
        return AsrDefine.AudioChunkConfig.chunkSize
    }

    override fun isEof(): Boolean {
        return false
    }

    override fun needSleep(): Boolean {
        return false
    }
}
