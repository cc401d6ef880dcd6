/*
 * Audio source the recording task drives: check ready, start, read chunks until end, close.
 */
package tw.welvivel.covid19.quarantine.asr

abstract  class AudioDataGetter {
    abstract fun start()
    abstract fun isReady(): Boolean
    abstract fun isEof(): Boolean
    abstract fun getData():ByteArray?
    abstract fun close()
    abstract fun bufferSize(): Int
    abstract fun needSleep(): Boolean
}
