/*
 * Shared recognition settings: language ids, the audio chunk setup and the states AsrDelegate
 * reports.
 */
package tw.welvivel.covid19.quarantine.asr

import android.media.AudioFormat
import android.media.AudioRecord

class AsrDefine {

    enum class LANGUAGE(val id: Int) {
        Chinese(0),
        English(1),
        Tai(2),
        ;
    }

    class AudioChunkConfig {
        companion object {
            var sampleRate = 16000
            /**
             * Computed once when first used, so changing sampleRate afterwards leaves it
             * unchanged.
             */
            var chunkSize = AudioRecord.getMinBufferSize(AudioChunkConfig.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        }
    }

    enum class STATE {
        Asr_Ready_To_Start,
        Asr_Started,
        Asr_Ready_To_Stop,
        Asr_Stopped;
    }

}
