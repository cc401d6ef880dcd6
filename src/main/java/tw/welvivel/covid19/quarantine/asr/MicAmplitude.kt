/*
 * Immutable data holder wrapping a single Double called value.
 */
package tw.welvivel.covid19.quarantine.asr

data class MicAmplitude(val value: Double)
