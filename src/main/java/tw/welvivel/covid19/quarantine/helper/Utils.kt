/*
 * Answers hour and day questions about dates in the device's default calendar and time zone,
 * comparing the hour of day with fixed thresholds.
 */
package tw.welvivel.covid19.quarantine.helper

import java.util.Calendar
import java.util.Date

/**
 * Date rules of the role status and the report reminders. The reminder batches fall in the hours
 * below (ReportNotificationManager.getBaseNotifyTime).
 */
object Utils {

    const val NOON_NOTIFICATION_HOUR = 11
    const val NIGHT_NOTIFICATION_HOUR = 17
    private const val NOON_HOUR = 12

    /**
     * Changes the given calendar in place and returns that same instance, so a caller still
     * needing the original time passes a copy.
     */
    fun beginOfTheDay(calendar: Calendar): Calendar = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Both sides are cut to midnight, so 23:59 yesterday and 00:00 today differ while any two
     * times today match.
     */
    fun isToday(date: Date): Boolean =
        beginOfTheDay(calendarOf(date)).timeInMillis == beginOfTheDay(Calendar.getInstance()).timeInMillis

    fun isBeforeNoon(date: Date): Boolean = hourOf(date) < NOON_HOUR

    /**
     * With hour 11, a date at 10:59 is before and one at 11:00 is not; the night check works the
     * same way with 17.
     */
    fun isBeforeNoonNotificaionTime(date: Date): Boolean = hourOf(date) < NOON_NOTIFICATION_HOUR

    fun isBeforeNightNotificaionTime(date: Date): Boolean = hourOf(date) < NIGHT_NOTIFICATION_HOUR

    private fun calendarOf(date: Date): Calendar = Calendar.getInstance().apply { time = date }

    private fun hourOf(date: Date): Int = calendarOf(date).get(Calendar.HOUR_OF_DAY)
}
