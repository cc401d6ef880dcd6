/*
 * Checks the report reminders that the control screen's notification switch schedules. With the
 * clock at 9:00 and a type 3 record, turning the switch on should queue five alarms 15 minutes
 * apart from 10:38. Firing the last one posts the noon notification and moves the batch to the
 * next day; turning the switch off cancels every alarm.
 */
package tw.welvivel.covid19.quarantine

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class ReportReminderTest {

    @Test
    fun notificationSwitchSchedulesFiveRemindersAndTheFirstPostsAndReschedules() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        setClock(9, 0)
        signIn("0955000001", record(3, 5)) // the last digit '1' puts the batch at minute 38
        UserManager.updateRoleStatus("3", rocDate(5))

        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        val switch = control.findViewById<View>(R.id.controlNotification).findViewById<Switch>(R.id.sw)
        switch.isChecked = true
        val batch = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        // clockOf gives hour*100+minute and the days from today, so 1038 to 1138 all fall today.
        assertEquals(listOf(1038, 1053, 1108, 1123, 1138).map { Pair(it, 0) }, batch.map { clockOf(it.triggerAtTime) })

        // The clock moves to the last alarm's time, so that rescheduling runs as it would at that
        // moment.
        setClock(11, 38)
        // Robolectric does not fire alarms, so the alarm's PendingIntent is sent by hand.
        batch.last().operation!!.send()
        idle()
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(app.getString(R.string.health_report_notification_noon), shadowOf(notification).contentText)
        // The latest alarm moves to 11:38 tomorrow, and the batch stays at five alarms.
        assertEquals(Pair(1138, 1), clockOf(alarms.scheduledAlarms.maxOf { it.triggerAtTime }))
        assertEquals(5, alarms.scheduledAlarms.size)

        switch.isChecked = false
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
