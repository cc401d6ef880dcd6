package tw.welvivel.covid19.quarantine

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.manager.ReportNotificationManager
import tw.welvivel.covid19.quarantine.manager.RiskStatus
import tw.welvivel.covid19.quarantine.manager.RoleStatus
import tw.welvivel.covid19.quarantine.manager.UserManager

/** The date rules that the reminders and the status rest on, on a set clock. */
@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {

    @Test
    fun reminderBatchFollowsTheRoleAndTheLastReport() {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Returns the time of the batch's last reminder (minute 50 for a phone ending in 2) and
        // its day, or null when nothing is scheduled.
        fun batch(type: Int, reportedAt: Int?, now: Int): Pair<Int, Int>? {
            UserManager.clearUserInfo()
            signIn("0966000002", record(type, 5))
            UserManager.updateRoleStatus("$type", rocDate(5))
            reportedAt?.let { setClock(it / 100, it % 100); UserManager.updateLastReportDate() }
            setClock(now / 100, now % 100)
            ReportNotificationManager.turnOnNotification()
            return alarms.scheduledAlarms.maxOfOrNull { it.triggerAtTime }?.let { clockOf(it) }
        }
        val todayNoon = Pair(1150, 0)
        val todayNight = Pair(1750, 0)
        val tomorrowNoon = Pair(1150, 1)
        // quarantined (3) and self-managed (1): one noon report a day
        assertEquals(todayNoon, batch(3, null, 900))
        assertEquals(tomorrowNoon, batch(3, null, 1200))
        assertEquals(tomorrowNoon, batch(1, 800, 930))
        assertEquals(todayNoon, batch(1, null, 1000))
        // isolated (2): a noon and a night report
        assertEquals(todayNight, batch(2, 900, 1000))
        assertEquals(tomorrowNoon, batch(2, 900, 1750)) // the night batch firing
        assertEquals(tomorrowNoon, batch(2, 1300, 1400))
        assertEquals(todayNoon, batch(2, null, 900))
        assertEquals(todayNight, batch(2, null, 1400))
        assertEquals(tomorrowNoon, batch(2, null, 1800))
        // no report needed
        assertEquals(null, batch(0, null, 900))
    }

    @Test
    fun roleStatusCountsDaysFromTheRocEndDate() {
        setClock(12)
        assertEquals(RoleStatus(RiskStatus.HOME_QUARANTINED, 3), UserManager.updateRoleStatus("3", rocDate(3)))
        assertEquals(RoleStatus(RiskStatus.HOME_ISOLATED, 14), UserManager.updateRoleStatus("2", rocDate(14)))
        // the week after the end: quarantine and isolation turn into self-management, the rest clears
        assertEquals(RoleStatus(RiskStatus.SELF_HEALTH_MANAGED, 7), UserManager.updateRoleStatus("2", rocDate(0)))
        assertEquals(RoleStatus(RiskStatus.SELF_HEALTH_MANAGED, 1), UserManager.updateRoleStatus("3", rocDate(-6)))
        assertEquals(RoleStatus(RiskStatus.CLEAR, 0), UserManager.updateRoleStatus("3", rocDate(-7)))
        assertEquals(RoleStatus(RiskStatus.CLEAR, 0), UserManager.updateRoleStatus("1", rocDate(-2)))
        assertEquals(RoleStatus(RiskStatus.SELF_HEALTH_MANAGED, 2), UserManager.updateRoleStatus("1", rocDate(2)))
        // an unknown type or a malformed date
        assertEquals(RoleStatus(RiskStatus.NORMAL, 5), UserManager.updateRoleStatus("9", rocDate(5)))
        assertEquals(RoleStatus(RiskStatus.NORMAL, 0), UserManager.updateRoleStatus("3", "2026-12-20"))
    }
}
