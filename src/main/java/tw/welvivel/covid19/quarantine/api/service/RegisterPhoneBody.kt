/*
 * Request body for registerPhone, sent by Gson as phone and imei.
 */
package tw.welvivel.covid19.quarantine.api.service

data class RegisterPhoneBody(val phone: String, val imei: String) {
}
