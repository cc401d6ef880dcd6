/*
 * Checks what MainActivity shows for each role status, and whether the store update check shows a
 * toast. statusShown resets the stored status, signs in with a given record and starts the
 * activity. It then waits until both UserManager and the activity hold the expected status, since
 * the record comes back from the CHT stub on another thread.
 */
package tw.welvivel.covid19.quarantine

import android.view.View
import java.text.SimpleDateFormat
import android.widget.TextView
import com.github.javiersantos.appupdater.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.welvivel.covid19.quarantine.activity.MainActivity
import org.robolectric.shadows.ShadowToast
import tw.welvivel.covid19.quarantine.manager.RiskStatus
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun statusShown(record: String, status: RiskStatus): MainActivity {
        // Clearing to type "0" with no date keeps the wait below from passing on a status that is
        // already stored.
        UserManager.updateRoleStatus("0", "")
        signIn("0922000001", record)
        val activity = startMain()
        waitFor { UserManager.getRoleStatus().status == status && activity.roleStatus.status == status }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun quarantinedUserSeesDaysLeftAndReportButton() {
        // Stores the current time as the last report, which the label should then show in the
        // yyyy.MM.dd HH:mm form.
        UserManager.updateLastReportDate()
        val activity = statusShown(record(3, 5), RiskStatus.HOME_QUARANTINED)
        val reported = SimpleDateFormat("yyyy.MM.dd HH:mm").format(UserManager.getLastReportDate()!!)
        assertEquals(activity.getString(R.string.last_report_time, reported), activity.text(R.id.textLastReportTime))
        assertEquals(activity.getString(R.string.risk_title_home_quarantined), activity.text(R.id.textRiskTitle))
        // A record ending in five days gives 5 days left.
        assertEquals(activity.getString(R.string.risk_brief_home_quarantined, 5), activity.text(R.id.textRiskBrief))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonReport).visibility)
    }

    @Test
    fun recordTwoDaysPastItsEndShowsSelfHealthManagement() {
        // Ending two days ago, type 3 turns into self-management with 5 of its 7 following days
        // left, hence the 5 below.
        val activity = statusShown(record(3, -2), RiskStatus.SELF_HEALTH_MANAGED)
        assertEquals(activity.getString(R.string.risk_title_self_health_managed), activity.text(R.id.textRiskTitle))
        assertEquals(activity.getString(R.string.risk_brief_self_health_managed, 5), activity.text(R.id.textRiskBrief))
    }

    @Test
    fun recordOfOtherFieldCountShowsNormal() {
        // A record of four fields, unlike the seven that record() builds, gives NORMAL, and the
        // report button is hidden.
        val activity = statusShown("1,王小明,${rocDate(5)},3", RiskStatus.NORMAL)
        assertEquals(activity.getString(R.string.risk_title_normal), activity.text(R.id.textRiskTitle))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonReport).visibility)
    }

    @Test
    fun updateCheckShowsOnlyANewerStoreVersion() {
        // With no store version set, the stub updater shows nothing.
        startMain()
        assertNull(ShadowToast.getTextOfLatestToast())
        AppUpdater.storeLatestVersion = "1.1"
        try {
            val activity = startMain()
            assertEquals(activity.getString(R.string.app_new_update), ShadowToast.getTextOfLatestToast())
        } finally {
            // Clears the companion value so that later tests see no update.
            AppUpdater.storeLatestVersion = null
        }
    }
}
