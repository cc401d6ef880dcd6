/*
 * Encodes bytes as Base64, either raw or after a SHA-256 digest; Base64.DEFAULT wraps long output
 * and ends with a line break.
 */
package tw.welvivel.covid19.quarantine.manager

import android.util.Base64
import java.security.MessageDigest

object KeyStringManager {

    private val messageDigest = MessageDigest.getInstance("SHA-256")!!

    fun getHashedBase64String(byteArray: ByteArray) : String
            = Base64.encodeToString(messageDigest.digest(byteArray), Base64.DEFAULT)

    fun getBase64String(byteArray: ByteArray) : String
            = Base64.encodeToString(byteArray, Base64.DEFAULT)

}
