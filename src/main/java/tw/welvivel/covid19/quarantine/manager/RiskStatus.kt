/*
 * Lists the user's risk states, each flagged for whether it requires staying home and filing
 * health reports. ReportNotificationManager schedules reminders only for HOME_QUARANTINED,
 * HOME_ISOLATED and SELF_HEALTH_MANAGED.
 */
package tw.welvivel.covid19.quarantine.manager

enum class RiskStatus(val needStayHome: Boolean, val needHealthReport: Boolean) {

    NORMAL(needStayHome = false, needHealthReport = false),
    RISKY(needStayHome = false, needHealthReport = false),
    HOME_QUARANTINED(needStayHome = true, needHealthReport = true),
    HOME_ISOLATED(needStayHome = true, needHealthReport = true),
    SELF_HEALTH_MANAGED(needStayHome = false, needHealthReport = true),
    CLEAR(needStayHome = false, needHealthReport = false)
}
