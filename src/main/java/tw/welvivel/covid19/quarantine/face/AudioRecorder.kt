/*
 * Sets up a mono, 16 kHz, 64 kbit/s AAC microphone recorder in MPEG-4; the source is set before
 * the format, and the format before the encoder.
 */
package tw.welvivel.covid19.quarantine.face

import android.media.MediaRecorder

class AudioRecorder() {

    private var mRecorder = MediaRecorder()

    init {
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mRecorder.setAudioChannels(1)
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mRecorder.setAudioSamplingRate(16000)
        mRecorder.setAudioEncodingBitRate(64000)


    }

    private fun start() {

    }
}
