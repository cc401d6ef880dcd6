/*
 * Checks RegisterActivity's phone sign-up against the CHT stub. One EditText takes first the phone
 * and then the code; send fills it and clicks the send button. Server answers arrive off the main
 * thread, so each step is followed by waitFor. confirmSuccessOpensMain accepts the success dialog
 * and checks that MainActivity starts with the phone signed in.
 */
package tw.welvivel.covid19.quarantine

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.Stubs
import tw.welvivel.covid19.quarantine.activity.MainActivity
import tw.welvivel.covid19.quarantine.activity.RegisterActivity
import tw.welvivel.covid19.quarantine.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    /**
     * The stub servers are started before the activity is built, so its calls have a server to
     * reach.
     */
    private val cht = Stubs.start().cht
    private val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    private val field = activity.findViewById<EditText>(R.id.editText)

    private fun send(text: String) {
        field.setText(text)
        activity.findViewById<Button>(R.id.buttonSend).performClick()
    }

    private fun confirmSuccessOpensMain(phone: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.register_login_success, phone), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(UserManager.isLogin)
        assertEquals(phone, UserManager.getPhone())
    }

    @Test
    fun newPhoneSignsUpWithTheCodeSentToIt() {
        send("0911000001")
        // The field is cleared for the code once the stub has issued a code for the phone.
        waitFor { cht.lastCode("0911000001") != null && field.text.isEmpty() }
        assertEquals(activity.getString(R.string.register_verify_code_hint), field.hint)

        // A wrong code shows an error toast and leaves the user signed out.
        send("x")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.register_error_code), ShadowToast.getTextOfLatestToast())
        assertFalse(UserManager.isLogin)

        send(cht.lastCode("0911000001")!!)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        confirmSuccessOpensMain("0911000001")
        // The stored CHT id must be the id the stub gave the new device.
        assertEquals(cht.device("0911000001")!!.id, UserManager.getChtId())
    }

    @Test
    fun phoneRegisteredWithThisDeviceSignsInWithoutCode() {
        // Registering the phone with this device's uuid beforehand lets the app sign in without a
        // code, so the stub records none.
        cht.register("0911000002", UserManager.getUuid()!!)
        send("0911000002")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(cht.lastCode("0911000002"))
        confirmSuccessOpensMain("0911000002")
    }

    @Test
    fun serverDownAsksToCheckTheNetwork() {
        // With the stub set down, registration should fail with the network toast; the finally
        // block resets it for later tests.
        cht.down = true
        try {
            send("0911000003")
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(R.string.check_network), ShadowToast.getTextOfLatestToast())
        } finally {
            cht.down = false
        }
    }
}
