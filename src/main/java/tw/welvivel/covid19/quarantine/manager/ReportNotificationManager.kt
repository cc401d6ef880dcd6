/*
 * Schedules health-report reminder alarms from the user's risk status and last report time. Each
 * update first cancels the five alarm slots. If reminders are on, it then picks a target (today
 * noon, today night, tomorrow noon or none) and sets five exact wake-up alarms, 15 minutes apart,
 * ending at a minute spread by phone number. The alarms fire HealthNotificationPublisher. ID 1,
 * the latest alarm of the batch, calls back here to plan the next batch.
 */
package tw.welvivel.covid19.quarantine.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.menu.ReportNotificationControl
import tw.welvivel.covid19.quarantine.helper.Utils
import java.util.Calendar
import java.util.Date

object ReportNotificationManager {

    enum class ScheduleTime { TODAY_NOON, TODAY_NIGHT, TOMORROW_NOON, NONE }

    /**
     * Read once when the object initialises, so BaseApplication.instance must already be set by
     * then.
     */
    private val context = BaseApplication.instance
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun turnOnNotification() {
        ReportNotificationControl.isEnable = true
        ReportNotificationManager.updateNotificationSchedule()
    }

    fun turnOffNotification() {
        ReportNotificationControl.isEnable = false
        ReportNotificationManager.updateNotificationSchedule()
    }

    /**
     * Clearing always comes first, so alarms from the earlier schedule are dropped before any new
     * ones are set.
     */
    fun updateNotificationSchedule() {
        clearNotifications()
        if (ReportNotificationControl.isEnable) {
            scheduleNotifications()
        }
    }

    private fun scheduleNotifications() {

        val scheduleTime = getScheduleTime()

        if (scheduleTime == ScheduleTime.NONE) {
            return
        }

        val baseNotifyTime = getBaseNotifyTime(scheduleTime)

        val messageId = if (scheduleTime == ScheduleTime.TODAY_NIGHT) R.string.health_report_notification_night else R.string.health_report_notification_noon
        val notificationMessage = context.getString(messageId)

        // Five reminders, each 15 minutes earlier than the previous one
        for (i in 1..5) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                baseNotifyTime.timeInMillis,
                getPendingIntent(i, notificationMessage)
            )
            baseNotifyTime.add(Calendar.MINUTE, -15)
        }

    }

    private fun clearNotifications() {
        for (i in 1..5) {
            // The message is empty because PendingIntent matching compares the intent and request
            // code, not extras.
            alarmManager.cancel(getPendingIntent(i, ""))
        }
    }

    /**
     * The notification ID doubles as the request code, so each of the five slots has its own
     * PendingIntent. FLAG_CANCEL_CURRENT replaces the earlier one for that slot, so the new
     * message extra is used.
     */
    private fun getPendingIntent(notificationId: Int, notificationMessage: String): PendingIntent {

        val intent = Intent(context, HealthNotificationPublisher::class.java)
        intent.putExtra(HealthNotificationPublisher.EXTRA_NOTIFICATION_ID, notificationId)
        intent.putExtra(HealthNotificationPublisher.EXTRA_NOTIFICATION_MESSAGE, notificationMessage)
        return PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

    }

    private fun getBaseNotifyTime(scheduleTime: ScheduleTime): Calendar {
        // Spread users over different minutes based on the last character of their phone number
        val random = UserManager.getPhone().last().code % 5

        // random is 0 to 4, which puts the minute at 50, 47, 44, 41 or 38. Seconds and
        // milliseconds keep the current time's values. getPhone() must not be empty, or last()
        // throws.
        val init = { cal: Calendar ->
            cal.apply {
                set(Calendar.MINUTE, 50 - random * 3)
            }
        }

        val setTomorrowNoon = { cal: Calendar ->
            cal.apply {
                // Adding to DAY_OF_YEAR rolls over month and year ends as well.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, Utils.NOON_NOTIFICATION_HOUR)
            }
        }

        val setTodayNoon = { cal: Calendar ->
            cal.apply {
                set(Calendar.HOUR_OF_DAY, Utils.NOON_NOTIFICATION_HOUR)
            }
        }

        val setTodayNight = { cal: Calendar ->
            cal.apply {
                set(Calendar.HOUR_OF_DAY, Utils.NIGHT_NOTIFICATION_HOUR)
            }
        }

        // scheduleNotifications returns before this when the target is NONE. The else branch would
        // keep the current hour and change only the minute.
        return Calendar.getInstance().run {
            when (scheduleTime) {
                ScheduleTime.TOMORROW_NOON -> setTomorrowNoon(init(this))
                ScheduleTime.TODAY_NOON -> setTodayNoon(init(this))
                ScheduleTime.TODAY_NIGHT -> setTodayNight(init(this))
                else -> init(this)
            }
        }
    }

    /**
     * The result depends on three things: the status, whether the last report was today, and how
     * the current time compares with the noon and night cut-offs in Utils.
     */
    private fun getScheduleTime(): ScheduleTime {

        val now = Date()

        return when (UserManager.getRoleStatus().status) {
            // These statuses report once a day. A report already made today moves the reminder to
            // tomorrow noon. Otherwise it is today noon if the noon time has not passed, and
            // tomorrow noon if it has.
            RiskStatus.HOME_QUARANTINED, RiskStatus.SELF_HEALTH_MANAGED -> {
                if (UserManager.getLastReportDate() != null) {
                    if (Utils.isToday(UserManager.getLastReportDate()!!)) {
                        ScheduleTime.TOMORROW_NOON
                    } else if (Utils.isBeforeNoonNotificaionTime(now)) {
                        ScheduleTime.TODAY_NOON
                    } else {
                        ScheduleTime.TOMORROW_NOON
                    }
                } else {
                    if (Utils.isBeforeNoonNotificaionTime(now)) {
                        ScheduleTime.TODAY_NOON
                    } else {
                        ScheduleTime.TOMORROW_NOON
                    }
                }
            }
            // Two reports a day. A report made today before noon leaves tonight's reminder until
            // its time has come (else the night batch would reschedule itself as it fires); a
            // report made today after noon moves to tomorrow noon.
            RiskStatus.HOME_ISOLATED -> {
                if (UserManager.getLastReportDate() != null) {
                    // Example: a report today at 09:00, made while it is still before the night
                    // time, gives TODAY_NIGHT. A report today at 14:00 gives TOMORROW_NOON.
                    if (Utils.isToday(UserManager.getLastReportDate()!!) && Utils.isBeforeNoon(UserManager.getLastReportDate()!!) && Utils.isBeforeNightNotificaionTime(now)) {
                        ScheduleTime.TODAY_NIGHT
                    } else if (Utils.isToday(UserManager.getLastReportDate()!!)) {
                        ScheduleTime.TOMORROW_NOON
                    } else if (Utils.isBeforeNoonNotificaionTime(now)) {
                        ScheduleTime.TODAY_NOON
                    } else if (Utils.isBeforeNightNotificaionTime(now)) {
                        ScheduleTime.TODAY_NIGHT
                    } else {
                        ScheduleTime.TOMORROW_NOON
                    }
                } else {
                    // With no report on record, the current time alone picks the next slot.
                    if (Utils.isBeforeNoonNotificaionTime(now)) {
                        ScheduleTime.TODAY_NOON
                    } else if (Utils.isBeforeNightNotificaionTime(now)) {
                        ScheduleTime.TODAY_NIGHT
                    } else {
                        ScheduleTime.TOMORROW_NOON
                    }
                }
            }
            else -> ScheduleTime.NONE
        }
    }

}
