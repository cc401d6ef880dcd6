/*
 * Socket settings; the language selects the server URL, defaulting to Chinese.
 */
package tw.welvivel.covid19.quarantine.asr

data class AsrWsParam(val lang: AsrDefine.LANGUAGE = AsrDefine.LANGUAGE.Chinese)
