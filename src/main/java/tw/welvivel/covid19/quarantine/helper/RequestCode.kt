/*
 * Request codes that tell apart activity results and permission answers; each value must stay
 * distinct.
 */
package tw.welvivel.covid19.quarantine.helper

object RequestCode {

    const val REQUEST_ENABLE_BT: Int = 100
    const val REQUEST_PERMISSION_STORAGE: Int = 200
    const val REQUEST_PERMISSION_LOCATION: Int = 300
    const val REQUEST_PERMISSION_PHONE_CALL: Int = 400

}
