@file:JvmName("AsrAsyncTaskKt")

package tw.welvivel.covid19.quarantine.asr

const val enableMicAmplitude = false
