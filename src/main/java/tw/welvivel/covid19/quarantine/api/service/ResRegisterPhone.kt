/*
 * Gson-parsed reply of registerPhone and checkIfRegistered, holding id and key.
 */
package tw.welvivel.covid19.quarantine.api.service

data class ResRegisterPhone(val id: String, val key: String) {
}
