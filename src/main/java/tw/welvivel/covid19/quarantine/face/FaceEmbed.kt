/*
 * Holder whose data list FaceEmbedHelper serializes to JSON under a data key.
 */
package tw.welvivel.covid19.quarantine.face

class FaceEmbed(var data: ArrayList<FloatArray>)
