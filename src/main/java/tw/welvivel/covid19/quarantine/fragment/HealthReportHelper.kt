/*
 * Keeps the list of symptom phrases for health reports in the app's private SharedPreferences.
 * update fetches the list from the server in the background and stores it as one comma-joined
 * string. getSymptomList splits that string back into items, or falls back to a built-in list when
 * nothing has been stored yet. Until an update has succeeded, callers get the defaults.
 * getThatsAll returns a fixed list of short replies that all say there is nothing more.
 */
package tw.welvivel.covid19.quarantine.fragment

import android.content.Context

import com.orhanobut.logger.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.api.APIService

object HealthReportHelper {
    /**
     * These are the preference file name and key, shared by update and getSymptomList so that both
     * read and write the same entry.
     */
    const val HEALTH_REPORT_PREF = "health_report"
    const val SYMPTOM = "symptom"
    fun update() {
        // enqueue returns at once, and the stored list changes only later, when onResponse runs.
        APIService.yating.getSymptomList()
                .enqueue(object : Callback<Array<String>> {
                    override fun onFailure(call: Call<Array<String>>, t: Throwable) {
                        // A failure is only logged, and any previously stored list is kept.
                        Logger.e("getSymptomList onFailure $t")
                    }

                    override fun onResponse(call: Call<Array<String>>, response: Response<Array<String>>) {
                        Logger.v("getSymptomList onResponse $response")
                        // A null or empty body leaves the stored value untouched, so an empty
                        // reply cannot wipe the cache. Items are joined and later split on commas,
                        // so an item that itself contains a comma comes back as several entries;
                        // for example, ["a","b,c"] is stored as "a,b,c" and read back as three
                        // items.
                        response.body()?.takeIf { it.isNotEmpty() }?.let { _ ->
                            BaseApplication.instance.getSharedPreferences(HEALTH_REPORT_PREF, Context.MODE_PRIVATE).edit()
                                    .putString(SYMPTOM, response.body()?.joinToString(","))
                                    .apply()
                        }
                    }
                })
    }

    // Symptoms cached from the server as a comma-separated string, or the built-in list if none is stored
    fun getSymptomList(): Array<String> {
        // The fallback applies only when the key is absent. Any stored string, once split,
        // replaces the whole built-in list.
        return BaseApplication.instance.getSharedPreferences(HEALTH_REPORT_PREF, Context.MODE_PRIVATE).getString(SYMPTOM, null)?.split(",")?.toTypedArray() ?: arrayOf(
                "聞不到",
                "晚上都睡不著",
                "脖子肩膀痠痛",
                "呼吸困難",
                "味覺喪失",
                "手沒力",
                "常常想上廁所",
                "流鼻涕",
                "頭昏",
                "手腳冰冷",
                "四肢有點無力",
                "頭暈暈的",
                "悶悶的",
                "有痰",
                "喘",
                "手腳冰冰涼涼的",
                "鼻涕",
                "胸口不舒服",
                "手腳沒力",
                "吃東西都沒味道",
                "身體累累的",
                "打噴嚏",
                "氣喘",
                "四肢無力",
                "呼吸急促",
                "四肢常常沒力",
                "咳嗽好像有痰",
                "小便都會冒泡泡",
                "疲勞",
                "精神不佳",
                "拉肚子",
                "鼻子怪怪的",
                "嘴巴乾",
                "頭暈",
                "腳沒有力氣",
                "嗅覺喪失",
                "沒什麼力氣",
                "腳沒力",
                "發燒",
                "老想反胃",
                "精神不太好",
                "最近都一直有在咳",
                "精神不好",
                "聞得到",
                "乾咳",
                "流鼻水",
                "胸口痛",
                "胸口悶",
                "去蹲又大不出來",
                "喘不過氣",
                "疲憊",
                "鼻子好像有塞住",
                "精神很差",
                "胸口怪怪",
                "鼻塞",
                "頭脹脹",
                "手腳沒有力氣",
                "全身倦怠",
                "腹瀉",
                "手沒有力氣",
                "咳嗽"
        )
    }

    fun getThatsAll(): ArrayList<String> {
        // A new ArrayList is built on every call, so a caller that changes it does not affect
        // other callers.
        return arrayListOf(
                "沒有",
                "沒有了",
                "沒了",
                "沒",
                "沒有耶",
                "都沒有",
                "沒有誒",
                "沒有欸",
                "沒有喔",
                "都沒問題",
                "沒問題",
                "沒啦",
                "沒了喔",
                "沒事",
                "都沒事"
        )
    }
}
