/*
 * Keeps the registered face embeddings in one process-wide object: an in-memory list mirrored into
 * SharedPreferences as the JSON of a FaceEmbed. setContext must run before the others, since
 * getContext, getEmbed, clearEmbed and saveEmbed all use the lateinit mContext. getEmbed loads
 * from preferences lazily, and each change is written back at once.
 */
package tw.welvivel.covid19.quarantine.face

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.orhanobut.logger.Logger

object FaceEmbedHelper {

    private const val PREF_NAME = "face_related"
    private const val PREF_EMBED = "face_embed"

    private lateinit var mContext: Context
    /**
     * needRegister stays true while fewer embeddings than this are stored.
     */
    private const val mEmbedTargetSize = 1
    private var mEmbed = ArrayList<FloatArray>()

    fun setContext(context: Context) {
        mContext = context
    }

    fun getContext(): Context {
        return mContext
    }

    fun needRegister(): Boolean {
        return mEmbedTargetSize > getEmbed().size
    }

    fun getEmbed(): ArrayList<FloatArray> {
        // Whenever the list is empty, preferences are read again, so after clearEmbed each call
        // rereads the stored empty list.
        if (mEmbed.isEmpty()) {
            try {
                val embedStr = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_EMBED, "")
                embedStr?.let {
                    if (it.isNotEmpty()) {
                        val embedObj = JSONObject.parseObject(it)
                        if (embedObj.containsKey("data")) {
                            val data = embedObj["data"]
                            (data as JSONArray).forEach {
                                mEmbed.add(fillJsonDataToArray(it as JSONArray))
                            }
                        }
                    }
                }
            }
            catch (e: Exception) {
                // A parse failure keeps whatever embeddings were added before the error.
                Logger.i("get face embed error: ${e.message}")
            }
        }

        return mEmbed
    }

    fun clearEmbed() {
        mEmbed.clear()
        saveEmbedToSharedPref()
    }

    fun saveEmbed(embed: FloatArray) {
        mEmbed.add(embed)
        saveEmbedToSharedPref()
    }

    fun fillJsonDataToArray(jsonArray: JSONArray): FloatArray {
        // Entries that don't parse stay 0.0 instead of aborting; e.g. ["0.5", "x"] gives [0.5,
        // 0.0].
        val data = FloatArray(jsonArray.size)
        for (i in 0 until jsonArray.size) {
            try {
                val v = jsonArray.getString(i)
                data[i] = v.toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return data
    }

    private fun saveEmbedToSharedPref() {
        // convert to json string and save
        mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_EMBED, JSON.toJSONString(FaceEmbed(mEmbed))).apply()
    }

    fun getEmbedTargetSize(): Int {
        return mEmbedTargetSize
    }
}
