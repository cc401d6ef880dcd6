/*
 * One uploadHealthReport record; id defaults to health_report unless given.
 */
package tw.welvivel.covid19.quarantine.api.service

import java.util.ArrayList

data class UploadHealthReportBody(val id: String = "health_report", val value: ArrayList<String>) {
}
