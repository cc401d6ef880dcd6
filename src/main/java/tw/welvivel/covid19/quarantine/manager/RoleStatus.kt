/*
 * Pairs a RiskStatus with a day count for one role.
 */
package tw.welvivel.covid19.quarantine.manager

data class RoleStatus(
    var status: RiskStatus,
    val dayCount: Int
)
