/*
 * Registers the device's user by phone number in two steps, both started by the send button, with
 * `state` choosing which step runs. In NONE, the typed number is sent with the UUID from
 * UserManager. A reply with a non-empty id and key stores the user and shows the success dialog.
 * Any other reply asks the server for a verification token, and once that succeeds the same text
 * field is reused for the code and `state` becomes VERIFYING. The next press submits that code
 * with the number saved earlier, and confirming the success dialog opens MainActivity.
 */
package tw.welvivel.covid19.quarantine.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.api.APIService
import tw.welvivel.covid19.quarantine.api.service.ChtInterface
import tw.welvivel.covid19.quarantine.api.service.RegisterPhoneBody
import tw.welvivel.covid19.quarantine.api.service.ResRegisterPhone
import tw.welvivel.covid19.quarantine.helper.Log
import tw.welvivel.covid19.quarantine.manager.UserManager

class RegisterActivity : BaseActivity() {
    private val TAG = "RegisterActivity"
    /**
     * Changed only after a token request succeeds, and never set back to NONE here, so a wrong
     * code can be retried while staying in VERIFYING.
     */
    private var state = RegisterState.NONE
    private val request: ChtInterface = APIService.cht
    /**
     * Kept from the first step because the text field is cleared and reused for the code, and the
     * second step still needs the number.
     */
    private var phoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<TextView>(R.id.textPolicy).movementMethod = LinkMovementMethod.getInstance()
        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            Log.i(TAG, "onClick state ${state}")
            // The two branches cover both RegisterState values, and each shows the progress bar
            // that its request callbacks hide again.
            when (state) {
                RegisterState.NONE -> {
                    showProgressBar()
                    checkIfRegistered()
                }
                RegisterState.VERIFYING -> {
                    showProgressBar()
                    checkVerificationCode()
                }
            }
        }
    }

    private fun checkIfRegistered() {
        phoneNumber = findViewById<EditText>(R.id.editText).text.toString()
        // The `!!` makes this step require a stored UUID, and it throws before any request is sent
        // if there is none.
        request.checkIfRegistered(phoneNumber, UserManager.getUuid()!!).enqueue(object : Callback<ResRegisterPhone> {
            override fun onResponse(call: Call<ResRegisterPhone>, response: Response<ResRegisterPhone>) {
                Log.i(TAG, "checkIfRegistered onResponse ${response}")
                val body = response.body()
                // A response without a body, or with an empty id or key, counts as not registered
                // rather than as an error.
                if (body != null && body.id.isNotEmpty() && body.key.isNotEmpty()) {
                    UserManager.updateUserInfo(phoneNumber, body)
                    hideProgressBar()
                    showLoginSuccessDialog()
                } else {
                    // The progress bar stays visible here because the token request's callbacks
                    // hide it.
                    askPhoneVerificationToken()
                }
            }

            override fun onFailure(call: Call<ResRegisterPhone>, t: Throwable) {
                Log.i(TAG, "checkIfRegistered onFailure ${t}")
                hideProgressBar()
                Toast.makeText(this@RegisterActivity, getString(R.string.check_network), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun askPhoneVerificationToken() {
        request.askPhoneVerificationToken(phoneNumber)
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Log.i(TAG, "askPhoneVerificationToken onResponse ${response}")
                    hideProgressBar()
                    // On an unsuccessful HTTP status the bar is hidden but nothing else changes,
                    // so `state` stays NONE and the next press repeats the registration check.
                    if (response.isSuccessful) {
                        findViewById<TextView>(R.id.textDescription).setText(R.string.register_verify_code_description)
                        findViewById<TextView>(R.id.text).setText(R.string.register_verify_code)
                        findViewById<EditText>(R.id.editText).setHint(R.string.register_verify_code_hint)
                        // Clearing the text removes the phone number so the field can take the
                        // code, and `phoneNumber` still holds the number.
                        findViewById<EditText>(R.id.editText).text = null
                        state = RegisterState.VERIFYING
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.i(TAG, "askPhoneVerificationToken onFailure ${t}")
                    hideProgressBar()
                    Toast.makeText(this@RegisterActivity, getString(R.string.check_network), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun checkVerificationCode() {
        val code = findViewById<EditText>(R.id.editText).text.toString()
        // The code entered in the reused text field is passed separately from the body, which
        // carries the number from the first step and the UUID.
        request.registerPhone(code, RegisterPhoneBody(phoneNumber, UserManager.getUuid()!!))
            .enqueue(object : Callback<ResRegisterPhone> {
                override fun onResponse(call: Call<ResRegisterPhone>, response: Response<ResRegisterPhone>) {
                    Log.i(TAG, "checkVerificationCode onResponse ${response}")
                    hideProgressBar()
                    val body = response.body()
                    if (body != null && body.id.isNotEmpty() && body.key.isNotEmpty()) {
                        UserManager.updateUserInfo(phoneNumber, body)
                        showLoginSuccessDialog()
                    } else {
                        // A rejected code leaves `state` at VERIFYING, so pressing send again
                        // resubmits whatever is now in the field.
                        Toast.makeText(this@RegisterActivity, R.string.register_error_code, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<ResRegisterPhone>, t: Throwable) {
                    Log.e(TAG, "checkVerificationCode onFailure ${t}")
                    hideProgressBar()
                    Toast.makeText(this@RegisterActivity, getString(R.string.check_network), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Both registration paths end here, and the dialog message includes the number that was used.
     */
    private fun showLoginSuccessDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.register_login_success, phoneNumber))
            .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    moveToMainActivity()
                }
            })
            .create()
            .show()
    }

    private fun moveToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
    }
}
