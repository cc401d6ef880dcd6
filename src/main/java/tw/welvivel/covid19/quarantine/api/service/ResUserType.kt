/*
 * Gson-parsed reply of getUserType; value holds the returned strings.
 */
package tw.welvivel.covid19.quarantine.api.service

import java.util.ArrayList

data class ResUserType(val id: String, val deviceId: String, val time: String, val value: ArrayList<String>)
