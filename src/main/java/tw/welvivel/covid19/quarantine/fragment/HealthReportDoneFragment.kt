/*
 * Shows the screen that follows a submitted health report, with a brief line, a description and
 * colours chosen by the user's risk status. When the view is created, it notes whether this is the
 * user's first report, stamps the last report date, draws the status text and wires the buttons.
 * On a first report, the exit button may first ask whether to turn on report notifications, then
 * finishes the activity. roleStatus is observable, so each new value redraws the screen; a hidden
 * debug button uses this to cycle through the statuses.
 */
package tw.welvivel.covid19.quarantine.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import kotlin.properties.Delegates

import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.menu.ReportNotificationControl
import tw.welvivel.covid19.quarantine.manager.ReportNotificationManager
import tw.welvivel.covid19.quarantine.manager.RiskStatus
import tw.welvivel.covid19.quarantine.manager.RoleStatus
import tw.welvivel.covid19.quarantine.manager.UserManager

class HealthReportDoneFragment : Fragment() {
    private val TAG = "HealthReportDone"
    /**
     * True only when no earlier report date existed as this view was created.
     */
    internal var isFristTime = false

    /**
     * The initial value is read from UserManager once, when the fragment is built. Every later
     * assignment, even of an equal value, reruns setupUI, which reaches the layout through view!!,
     * so assignments must happen while the view exists.
     */
    internal var roleStatus by Delegates.observable(UserManager.getRoleStatus()) {
        _, _, _ -> setupUI()
    }
        /**
         * Only this class reassigns it, through moveToNextStatus.
         */
        private set

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_health_report_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must be read before the date is updated below, so that it reflects the state before
        // this report.
        isFristTime = UserManager.getLastReportDate() == null
        UserManager.updateLastReportDate()
        // setupUI runs only after inflation, because it looks up views through view!!.
        setupUI()
        setupButton()
    }

    private fun setupButton() {
        // === [BUTTON] debug button ===
        view!!.findViewById<Button>(R.id.buttonDebug).visibility = View.GONE
        view!!.findViewById<Button>(R.id.buttonDebug).setOnClickListener {
            moveToNextStatus()
        }

        // === [BUTTON] main page button ===
        view!!.findViewById<Button>(R.id.health_report_go_to_mainactivity).setOnClickListener {
            // The prompt needs all three conditions: a first report with notifications already on,
            // or a status that needs no reports, finishes straight away.
            if(isFristTime && !ReportNotificationControl.isEnable && roleStatus.status.needHealthReport) {
                val dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.notification_dialog_title)
                        .setMessage(R.string.notification_dialog_message)
                        .setPositiveButton(R.string.notification_dialog_confirm) { _, _ ->
                            ReportNotificationManager.turnOnNotification()
                            // Each choice sets the notification state before finishing. Cancelling
                            // the dialog without choosing leaves the activity open.
                            activity?.finish()
                        }
                        .setNegativeButton(R.string.notification_dialog_no_need) { _, _ ->
                            ReportNotificationManager.turnOffNotification()
                            activity?.finish()
                        }.create()
                dialog.show()
            }
            else {
                activity?.finish()
            }
        }
    }

    internal fun setupUI() {
        val context = BaseApplication.instance
        // Each branch sets the brief text, the detail text, the text colour and the brief's
        // background. Only the quarantined, isolated and self-managed branches format dayCount
        // into the brief.
        when (roleStatus.status) {
            RiskStatus.NORMAL -> {
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setText(R.string.risk_brief_normal)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_normal)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_low))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_low)
            }
            RiskStatus.RISKY -> {
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setText(R.string.risk_brief_risky)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_risky)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_medium))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_medium)
            }
            RiskStatus.HOME_QUARANTINED -> {
                // dayCount fills a placeholder in the string resource, such as the days remaining.
                view!!.findViewById<TextView>(R.id.health_report_day_remain).text = resources.getString(R.string.risk_brief_home_quarantined, roleStatus.dayCount)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_home_quarantined)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_high))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_high)
            }
            RiskStatus.HOME_ISOLATED -> {
                view!!.findViewById<TextView>(R.id.health_report_day_remain).text = resources.getString(R.string.risk_brief_home_isolated, roleStatus.dayCount)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_home_isolated)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_high))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_high)
            }
            RiskStatus.SELF_HEALTH_MANAGED -> {
                view!!.findViewById<TextView>(R.id.health_report_day_remain).text = resources.getString(R.string.risk_brief_self_health_managed, roleStatus.dayCount)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_self_health_managed)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_medium))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_medium)
            }
            RiskStatus.CLEAR -> {
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setText(R.string.risk_brief_clear)
                view!!.findViewById<TextView>(R.id.health_report_description).setText(R.string.risk_detail_clear)
                setTextColor(ContextCompat.getColor(context, R.color.text_risk_low))
                view!!.findViewById<TextView>(R.id.health_report_day_remain).setBackgroundResource(R.drawable.background_text_risk_low)
            }
        }
        // NORMAL hides both the brief and the description and leaves only the title, even though
        // its branch above filled them in.
        setDetailInfoVisible(roleStatus.status != RiskStatus.NORMAL)
    }

    private fun setDetailInfoVisible(visible: Boolean) {
        // INVISIBLE rather than GONE, so hidden views still keep their place in the layout.
        val visibility = if (visible) View.VISIBLE else View.INVISIBLE
        view!!.findViewById<TextView>(R.id.health_report_description).setVisibility(visibility)
        view!!.findViewById<TextView>(R.id.health_report_day_remain).setVisibility(visibility)
    }

    /**
     * One colour is applied to the title, the brief and the description alike.
     */
    private fun setTextColor(color: Int) {
        view!!.findViewById<TextView>(R.id.health_report_title).setTextColor(color)
        view!!.findViewById<TextView>(R.id.health_report_day_remain).setTextColor(color)
        view!!.findViewById<TextView>(R.id.health_report_description).setTextColor(color)
    }

    private fun moveToNextStatus() {
        // Steps through the six statuses in a fixed loop, so CLEAR wraps back to NORMAL.
        val nextRoleStatus = when (roleStatus.status) {
            RiskStatus.NORMAL -> RiskStatus.RISKY
            RiskStatus.RISKY -> RiskStatus.HOME_QUARANTINED
            RiskStatus.HOME_QUARANTINED -> RiskStatus.HOME_ISOLATED
            RiskStatus.HOME_ISOLATED -> RiskStatus.SELF_HEALTH_MANAGED
            RiskStatus.SELF_HEALTH_MANAGED -> RiskStatus.CLEAR
            RiskStatus.CLEAR -> RiskStatus.NORMAL
        }
        // dayCount is carried over unchanged, and this assignment fires the observer, which
        // redraws the screen.
        roleStatus = RoleStatus(nextRoleStatus, roleStatus.dayCount)
    }
}
