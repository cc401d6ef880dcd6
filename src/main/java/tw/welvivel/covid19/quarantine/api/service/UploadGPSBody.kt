/*
 * One uploadGPS record; id defaults to gps unless given explicitly.
 */
package tw.welvivel.covid19.quarantine.api.service

import java.util.ArrayList

data class UploadGPSBody(val id: String = "gps", val lat: Double, val lon: Double, val value: ArrayList<String>) {
}
