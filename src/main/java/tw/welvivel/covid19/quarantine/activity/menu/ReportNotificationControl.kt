/*
 * Persists the report notification choice in a private preference, defaulting to off, and reports
 * it as enabled only while the role needs health reports.
 */
package tw.welvivel.covid19.quarantine.activity.menu

import android.content.Context

import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.manager.UserManager

object ReportNotificationControl {

    private const val NAME = "report_notification"
    private const val DEFAULT = false
    private val context = BaseApplication.instance

    /**
     * The setter stores the raw choice, so a stored true reads as false whenever needHealthReport
     * is false.
     */
    var isEnable: Boolean
        get() = UserManager.getRoleStatus().status.needHealthReport &&
                context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(NAME, DEFAULT)
        set(enable) {
            val pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            pref.edit().apply {
                putBoolean(NAME, enable)
                apply()
            }
        }

    fun reset() {
        isEnable = DEFAULT
    }
}
