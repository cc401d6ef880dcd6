/*
 * Keeps the user's identity and quarantine role as in-memory fields backed by a private
 * SharedPreferences file. The fields are loaded once in init, and each private setter writes
 * through to storage. Callers store registration results with updateUserInfo and role data with
 * updateRoleStatus, then read them back through the getters, isLogin and getRoleStatus.
 * getRoleStatus works out its status and day count from the stored strings on every call.
 * clearUserInfo empties every value through the same setters, so it also triggers a
 * report-notification reschedule.
 */
package tw.welvivel.covid19.quarantine.manager

import android.content.Context
import java.util.Calendar
import java.util.Date
import java.util.UUID
import javax.crypto.KeyGenerator
import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.api.service.ResRegisterPhone
import tw.welvivel.covid19.quarantine.helper.Log
import tw.welvivel.covid19.quarantine.helper.Utils

object UserManager {

    private val TAG = "UserManager"

    /**
     * Used by getRoleStatus to turn a millisecond difference into whole days and to bound the
     * one-week window after the end date.
     */
    private val WEEK_IN_MILLISECOND = 7 * 24 * 60 * 60 * 1000L
    private val DAY_IN_MILLISECOND = 24 * 60 * 60 * 1000L
    private val HOUR_IN_MILLISECOND = 60 * 60 * 1000L
    private val MINUTE_IN_MILLISECOND = 60 * 1000L
    private val KEY_ROTATE_TIME = 15 * 60 * 1000L // 900,000 milliseconds = 15 minutes

    private val PREF_UUID = "PREF_UUID"
    private val PREF_LAST_REPORT_DATE = "PREF_LAST_REPORT_DATE"
    private val PREF_CHT_ID = "PREF_CHT_ID"
    private val PREF_CHT_KEY = "PREF_CHT_KEY"
    private val PREF_PHONE = "PREF_PHONE"
    private val PREF_ROLE_TYPE = "PREF_ROLE_TYPE"
    private val PREF_ROLE_END_DATE = "PREF_ROLE_END_DATE"

    private var uuid: String?
    private var phone: String
    private var chtId: String
    private var chtKey: String
    private val sharedPrefs = BaseApplication.instance.getSharedPreferences("COVID19", Context.MODE_PRIVATE)
    private val keyGen = KeyGenerator.getInstance("AES").apply {
        // 128-bit key size
        init(128)
    }

    private var roleType: String
    private var roleEndDate: String

    private var lastReportDate: Date? = null

    init {
        // A null default, unlike the empty-string defaults below, lets getUuid tell a
        // never-created id from a stored one.
        uuid = sharedPrefs.getString(PREF_UUID, null)
        phone = sharedPrefs.getString(PREF_PHONE, "").toString()
        chtId = sharedPrefs.getString(PREF_CHT_ID, "").toString()
        chtKey = sharedPrefs.getString(PREF_CHT_KEY, "").toString()
        roleType = sharedPrefs.getString(PREF_ROLE_TYPE, "").toString()
        roleEndDate = sharedPrefs.getString(PREF_ROLE_END_DATE, "").toString()
    }

    /**
     * Creates and persists a random UUID on first call, so later calls and restarts return the
     * same value until clearUserInfo nulls it.
     */
    fun getUuid(): String? {
        if (uuid == null) {
            setUuid(UUID.randomUUID().toString())
        }
        return uuid
    }

    private fun setUuid(value: String?) {
        uuid = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_UUID, value)
        editor.apply()
    }

    /**
     * True only when phone, chtId and chtKey are all non-empty. clearUserInfo blanks all three, so
     * this turns false after it.
     */
    val isLogin: Boolean
        get() = (phone.isNotEmpty() && chtId.isNotEmpty() && chtKey.isNotEmpty()).also {
            Log.d(TAG, "isLogin $it, phone $phone, chtId $chtId, chtKey set ${chtKey.isNotEmpty()}")
        }

    /**
     * Reads storage rather than the lastReportDate field. The stored 0 is the marker for "no
     * report" and comes back as null.
     */
    fun getLastReportDate(): Date? {
        val lastReportTime = sharedPrefs.getLong(PREF_LAST_REPORT_DATE, 0L)
        return when (lastReportTime) {
            0L -> null
            else -> Date(lastReportTime)
        }
    }

    private fun setLastReportDate(value: Date?) {
        lastReportDate = value
        val editor = sharedPrefs.edit()
        when (value){
            // Clearing stores 0 instead of removing the key, matching the 0 check in
            // getLastReportDate.
            null -> editor.putLong(PREF_LAST_REPORT_DATE, 0L)
            else -> editor.putLong(PREF_LAST_REPORT_DATE, value.time)
        }
        editor.apply()
        // Update report notification schedule
        ReportNotificationManager.updateNotificationSchedule()
    }

    fun getPhone(): String = phone

    private fun setPhone(value: String) {
        phone = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_PHONE, value)
        editor.apply()
    }

    fun getChtId(): String = chtId

    private fun setChtId(value: String) {
        chtId = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_CHT_ID, value)
        editor.apply()
    }

    fun getChtKey(): String = chtKey

    private fun setChtKey(value: String) {
        chtKey = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_CHT_KEY, value)
        editor.apply()
    }

    /**
     * The result is recomputed from roleType and roleEndDate on each call, so its value moves as
     * the current date passes the end date.
     */
    fun getRoleStatus(): RoleStatus {
        var status:RiskStatus
        var dayCount:Int

        // Any code other than "1", "2" or "3", including an empty one, maps to NORMAL.
        status = when(roleType){
            "1" -> RiskStatus.SELF_HEALTH_MANAGED
            "2" -> RiskStatus.HOME_ISOLATED
            "3" -> RiskStatus.HOME_QUARANTINED
            else -> RiskStatus.NORMAL
        }

        try {
            // Expects "year/month/day". Too few parts or a non-numeric part throws, which the
            // catch below handles.
            val dateStringArray = roleEndDate.split("/")
            // The end date's year is given in the ROC calendar, hence the offset of 1911
            val todayCalendar = Utils.beginOfTheDay(Calendar.getInstance())
            val endTimeCalendar = Utils.beginOfTheDay(Calendar.getInstance())
            // Calendar months are zero-based, hence the minus one. For example, "109/4/10" becomes
            // 10 April 2020.
            endTimeCalendar.set(dateStringArray[0].toInt() + 1911, dateStringArray[1].toInt() - 1, dateStringArray[2].toInt())
            // A positive difference means the end date has passed; a negative one means it is
            // still ahead.
            val diffMillis = todayCalendar.time.time - endTimeCalendar.time.time
            dayCount = when {
                (0L <= diffMillis && WEEK_IN_MILLISECOND > diffMillis) -> {
                    when(status){
                        RiskStatus.HOME_ISOLATED, RiskStatus.HOME_QUARANTINED -> {
                            status = RiskStatus.SELF_HEALTH_MANAGED
                            (7 - (diffMillis / DAY_IN_MILLISECOND)).toInt()
                        }
                        else -> {
                            status = RiskStatus.CLEAR
                            0
                        }
                    }
                }
                // From seven days after the end date on, every role type is CLEAR. Otherwise the
                // end date is ahead: with today 7 April, the else branch gives 3 days and keeps
                // the status.
                diffMillis >= WEEK_IN_MILLISECOND -> {
                    status = RiskStatus.CLEAR
                    0
                }
                else -> {
                    (-diffMillis / DAY_IN_MILLISECOND).toInt()
                }
            }
        }catch(e:Exception){
            // A malformed or missing end date yields NORMAL with 0 days instead of throwing to the
            // caller.
            status = RiskStatus.NORMAL
            dayCount = 0
            Log.e(TAG, "roleEndDate $roleEndDate $e")
        }
        return RoleStatus(status, dayCount)
    }


    private fun setRoleType(value: String) {
        roleType = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_ROLE_TYPE, value)
        editor.apply()
    }

    private fun setRoleEndDate(value: String) {
        roleEndDate = value
        val editor = sharedPrefs.edit()
        editor.putString(PREF_ROLE_END_DATE, value)
        editor.apply()
    }

    fun updateLastReportDate() {
        setLastReportDate(Date())
    }

    /**
     * Phone, chtId and chtKey together decide isLogin.
     */
    fun updateUserInfo(newNumber: String, info: ResRegisterPhone) {
        setPhone(newNumber)
        setChtId(info.id)
        setChtKey(info.key)
    }

    /**
     * Both values are stored before the status is computed, so the returned status reflects the
     * new pair.
     */
    fun updateRoleStatus(newType: String, newEndDate: String): RoleStatus{
        setRoleType(newType)
        setRoleEndDate(newEndDate)
        return getRoleStatus()
    }

    /**
     * Each setter updates both the field and storage.
     */
    fun clearUserInfo() {
        updateUserInfo("", ResRegisterPhone("",""))
        updateRoleStatus("","")
        setLastReportDate(null)
        // The next getUuid call then generates a new id.
        setUuid(null)
    }
}
