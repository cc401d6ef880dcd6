/*
 * Shows the signed-in user's risk status, fetches that status from the server and runs the
 * location service and account menu actions from one screen. The server reply updates roleStatus.
 * Its observer redraws the screen and starts location updates when the user moves into a stay-home
 * status. The bound LocationService and the tracking broadcast receiver both route through
 * startLocationService, which subscribes or unsubscribes depending on status, permission and the
 * tracking switch. Permission results come back through the EasyPermissions callbacks, which retry
 * the location start or the phone call that asked for them.
 */
package tw.welvivel.covid19.quarantine.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

import java.text.SimpleDateFormat

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity
import tw.welvivel.covid19.quarantine.activity.menu.LocationTrackingControl
import tw.welvivel.covid19.quarantine.activity.menu.ReportNotificationControl
import tw.welvivel.covid19.quarantine.activity.menu.WebViewActivity
import tw.welvivel.covid19.quarantine.api.APIService
import tw.welvivel.covid19.quarantine.api.service.ChtInterface
import tw.welvivel.covid19.quarantine.api.service.ResUserType
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper
import tw.welvivel.covid19.quarantine.helper.Log
import tw.welvivel.covid19.quarantine.helper.PermissionUtils
import tw.welvivel.covid19.quarantine.helper.RequestCode
import tw.welvivel.covid19.quarantine.manager.RiskStatus
import tw.welvivel.covid19.quarantine.manager.RoleStatus
import tw.welvivel.covid19.quarantine.manager.UserManager
import tw.welvivel.covid19.quarantine.service.LocationService

class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    internal val TAG = "MainActivity"
    /**
     * One API client from APIService is used for both the user-type fetch and account deletion.
     */
    private var request: ChtInterface = APIService.cht

    /**
     * Starts from the status UserManager has stored and can only be reassigned inside this class.
     * The observer runs after the new value is stored, so the log line prints the new status. It
     * redraws on every assignment, even when the status is unchanged. Location updates start only
     * on a change from a status without needStayHome to one with it, so repeated stay-home replies
     * do not resubscribe.
     */
    internal var roleStatus: RoleStatus by Delegates.observable(UserManager.getRoleStatus()) { _, oldValue, newValue ->
        Log.d(TAG, "status = $roleStatus")

        updateStatusUI()

        // start location service
        if (!oldValue.status.needStayHome && newValue.status.needStayHome) {
            startLocationService()
        }
    }
        private set

    private lateinit var appUpdater: AppUpdater

    /**
     * Holds the service reference while it is bound and null otherwise; stopLocationService and
     * startLocationService null-check it because binding finishes asynchronously after onCreate.
     */
    private var locationService: LocationService? = null
    private var locationServiceBound = false

    // Monitors the state of the conection to the service.
    private val locationServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only because LocationService returns its LocalBinder for this
            // binding. Once the service is available, startLocationService re-runs its checks,
            // since an earlier call may have found no service to subscribe.
            val binder = service as LocationService.LocalBinder
            locationService = binder.service
            locationServiceBound = true
            startLocationService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Called only when the service process is lost unexpectedly; clearing both fields
            // keeps onDestroy from unbinding a connection that is gone.
            locationService = null
            locationServiceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        // The buttons and the updater are set up before updateStatusUI, which draws the stored
        // status before any server reply arrives.
        setupButton()
        setupAppUpdater()
        updateStatusUI()

        // Registered here and unregistered in onDestroy, so tracking on/off broadcasts are heard
        // for the whole life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(trackingBroadcastReceiver, IntentFilter(ControlActivity.ACTION_TRACKING_BROADCAST))

        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback above
        // finishes the setup.
        Intent(this, LocationService::class.java).also { intent ->
            bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStart() {
        super.onStart()

        // Both run on every onStart, so returning from the health report screen refreshes the last
        // report time and the status from the server.
        updateLastReportTime()
        getUserTypeFromCloud()
    }

    override fun onDestroy() {
        // Unbinds only if the connection reported success, because unbinding a connection that was
        // never bound is not allowed.
        if (locationServiceBound) {
            unbindService(locationServiceConnection)
            locationServiceBound = false
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackingBroadcastReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        // Delete account and remove face are always hidden here, so those branches below run only
        // if something else makes the items visible.
        menu?.findItem(R.id.action_delete)?.isVisible = false
        menu?.findItem(R.id.action_remove_face)?.isVisible = false

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_control -> {
                val intent = Intent(this, ControlActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_1922 -> {
                AlertDialog.Builder(this)
                        .setMessage(R.string.make_phone_call)
                        .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // If the helper returns false, the call is placed at once.
                                // Otherwise the call goes through onPermissionsGranted, which
                                // calls call1922 for REQUEST_PERMISSION_PHONE_CALL.
                                val isAsking = PermissionUtils.askPhoneCallPermissionIfNeeded(this@MainActivity)
                                if (!isAsking) {
                                    call1922()
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                            }
                        })
                        .create().show()
                true
            }
            R.id.action_delete -> {
                AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_delete_account)
                        .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // The progress bar is shown before the request and hidden in both
                                // of deleteAccount's callbacks.
                                showProgressBar()
                                deleteAccount()
                            }
                        })
                        .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                            }
                        })
                        .create().show()
                true
            }
            R.id.action_privacy -> {
                startActivity(WebViewActivity.getPrivacyIntent(this))
                true
            }
            R.id.action_logout -> {
                AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_logout)
                        .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                logoutAccount()
                            }
                        })
                        .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                            }
                        })
                        .create().show()
                true
            }
            R.id.action_about -> {
                val intent = Intent(this, IntroductionActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_hdhq -> {
                startActivity(WebViewActivity.getHdhqIntent(this))
                true
            }
            R.id.action_remove_face -> {
                // Only clears the stored face embeddings; the account and the location service are
                // left as they are.
                FaceEmbedHelper.clearEmbed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getUserTypeFromCloud() {
        // Called from onStart; the result is written to roleStatus, which redraws the screen
        // through its observer.
        request.getUserType(UserManager.getChtKey(), UserManager.getChtId())
            .enqueue(object : Callback<ResUserType> {
                override fun onResponse(
                    call: Call<ResUserType>,
                    response: Response<ResUserType>
                ) {
                    Log.i(TAG, "getUserTypeFromCloud onResponse $response")
                    // Hidden unconditionally, because the progress bar may still be up from a
                    // delete request.
                    hideProgressBar()

                    // A null body or null value skips this block and falls to the empty-string
                    // update below.
                    response.body()?.value?.let {
                        roleStatus = if (it.isNotEmpty()) {
                            // Only the first entry is read. It must split into exactly seven
                            // comma-separated fields. For example, "a,b,c,d,e,f,g" calls
                            // updateRoleStatus("g", "f"), passing the seventh field first and the
                            // sixth second. Any other field count, or an empty list, stores the
                            // empty-string status.
                            it[0].split(",").let { list ->
                                if (list.size == 7) {
                                    UserManager.updateRoleStatus(list[6], list[5])
                                } else {
                                    UserManager.updateRoleStatus("", "")
                                }
                            }
                        } else {
                            UserManager.updateRoleStatus("", "")
                        }
                        // Returns from onResponse, not just from the lambda, so the fallback
                        // assignment below runs only when the value is missing.
                        return
                    }
                    roleStatus = UserManager.updateRoleStatus("", "")
                }

                // On a network failure roleStatus is left unchanged, so the screen keeps the last
                // stored status.
                override fun onFailure(call: Call<ResUserType>, t: Throwable) {
                    Log.e(TAG, "getUserTypeFromCloud onFailure $t")
                    hideProgressBar()
                }
            })
    }

    /**
     * Clears every piece of local state before leaving: stored user data, both control settings
     * and face embeddings. Location updates are stopped while the service is still bound.
     * SplashActivity is started and this activity is finished, which unbinds the service in
     * onDestroy.
     */
    private fun logoutAccount() {
        // Clear shared references
        UserManager.clearUserInfo()
        LocationTrackingControl.reset()
        ReportNotificationControl.reset()

        // Clear Face Embeddings
        FaceEmbedHelper.clearEmbed()

        // stop location service
        stopLocationService()

        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    private fun deleteAccount() {
        // Expects UserManager to hold a UUID; a null one throws at the !! before any request is
        // sent.
        request.deleteAccount(UserManager.getPhone(), UserManager.getUuid()!!)
            .enqueue(object : Callback<Void> {
                override fun onResponse(
                    call: Call<Void>,
                    response: Response<Void>
                ) {
                    Log.i(TAG, "deleteAccount onResponse $response")
                    hideProgressBar()

                    // A reply with an error HTTP code only hides the progress bar; the local data
                    // is cleared only after the server confirms the deletion.
                    if(response.isSuccessful) {
                        // Clear shared references
                        logoutAccount()
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.i(TAG, "deleteAccount onFailure $t")
                    hideProgressBar()
                    // Only transport failures reach here, so the toast asks the user to check the
                    // network.
                    Toast.makeText(this@MainActivity, getString(R.string.check_network), Toast.LENGTH_SHORT).show()
                }
            })
    }

    @SuppressLint("MissingPermission")
    private fun call1922() {
        // The lint warning is suppressed because of this explicit check. Without CALL_PHONE the
        // method returns silently, so the permission path must be handled by the caller or by
        // onPermissionsGranted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // ACTION_CALL dials 1922 directly rather than opening the dialer.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:1922"))
        startActivity(intent)
    }

    /**
     * Subscribes only when all three conditions hold: the status needs stay-home, no location
     * permission request is under way, and LocationTrackingControl.isEnable is on. Because of
     * short-circuiting, the permission is only asked for in the stay-home case. If any condition
     * fails, updates are unsubscribed, so this method also serves as a stop.
     */
    internal fun startLocationService() {
        var isControlDisable = true

        // the location permission is only asked for when the user has to stay home
        if (roleStatus.status.needStayHome && !PermissionUtils.askLocationPermissionIfNeeded(this) && LocationTrackingControl.isEnable) {
            isControlDisable = false
            if (locationService != null) {
                locationService?.subscribeToLocationUpdates()
            } else {
                // All conditions passed but the service is not bound yet; nothing is stopped, and
                // onServiceConnected calls this method again once binding completes.
                Log.e(TAG, "Service Not Bound")
            }
        }

        if (isControlDisable) {
            stopLocationService()
        }
    }

    private fun stopLocationService() {
        // Does nothing while the service is unbound.
        locationService?.unsubscribeToLocationUpdates()
    }

    // Receives location tracking on/off broadcasts.
    private val trackingBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra counts as "enable"; startLocationService still applies
            // its own status and permission checks.
            val enable = intent.getBooleanExtra(ControlActivity.EXTRA_LOCATION, true)
            if (enable) {
                startLocationService()
            } else {
                stopLocationService()
            }
        }
    }

    private fun updateLastReportTime() {
        getLastReportTime()?.let {
            // The formatted time fills the placeholder of last_report_time; with no stored report
            // date the fixed "none" text is shown instead.
            textLastReportTime.text = resources.getString(R.string.last_report_time, it)
        } ?: run {
            textLastReportTime.setText(R.string.last_report_time_none)
        }
    }

    private fun setupButton() {
        buttonReport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@MainActivity, HealthReportActivity::class.java)
                startActivity(intent)
            }
        })

        // set debug button
        buttonDebug.visibility = View.GONE
        buttonDebug.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                moveToNextStatus()
            }
        })
    }

    /**
     * Redraws from the current roleStatus: texts, colours, the brief background and the report
     * button style, then visibility. Only the three stay-home-related statuses format dayCount
     * into the brief text.
     */
    internal fun updateStatusUI() {
        when (roleStatus.status) {
                RiskStatus.NORMAL -> {
                    // update Detail View
                    textRiskTitle.setText(R.string.risk_title_normal)
                    textRiskBrief.setText(R.string.risk_brief_normal)
                    textRiskDetail.setText(R.string.risk_detail_normal)

                    // update Color scheme
                    setTextColor(ContextCompat.getColor(this, R.color.text_risk_low))
                    // Must follow setTextColor, which has just given textLastReportTime the
                    // low-risk colour; in the NORMAL case this line overrides it with the medium
                    // colour.
                    textLastReportTime.setTextColor(ContextCompat.getColor(this, R.color.text_risk_medium))
                    textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_low)

                    // update Button style
                    buttonReport.setBackgroundResource(R.drawable.background_button_report)
                }
                RiskStatus.RISKY -> {
                    // update Detail View
                    textRiskTitle.setText(R.string.risk_title_risky)
                    textRiskBrief.setText(R.string.risk_brief_risky)
                    textRiskDetail.setText(R.string.risk_detail_risky)

                    // update Color scheme
                    setTextColor(ContextCompat.getColor(this, R.color.text_risk_medium))
                    textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_medium)

                    // update Button style
                    buttonReport.setBackgroundResource(R.drawable.background_button_report)
                }
                RiskStatus.HOME_QUARANTINED -> {
                    // update Detail View
                    textRiskTitle.setText(R.string.risk_title_home_quarantined)
                    textRiskBrief.text = resources.getString(R.string.risk_brief_home_quarantined, roleStatus.dayCount)
                    textRiskDetail.setText(R.string.risk_detail_home_quarantined)

                    // update Color scheme
                    setTextColor(ContextCompat.getColor(this, R.color.text_risk_high))
                    textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_high)

                    // update Button style
                    buttonReport.setBackgroundResource(R.drawable.background_button_report_urgent)
                }
            RiskStatus.HOME_ISOLATED -> {
                // update Detail View
                textRiskTitle.setText(R.string.risk_title_home_isolated)
                textRiskBrief.text = resources.getString(R.string.risk_brief_home_isolated, roleStatus.dayCount)
                textRiskDetail.setText(R.string.risk_detail_home_isolated)

                // update Color scheme
                setTextColor(ContextCompat.getColor(this, R.color.text_risk_high))
                textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_high)

                // update Button style
                buttonReport.setBackgroundResource(R.drawable.background_button_report_urgent)
            }
            RiskStatus.SELF_HEALTH_MANAGED -> {
                // update Detail View
                textRiskTitle.setText(R.string.risk_title_self_health_managed)
                textRiskBrief.text = resources.getString(R.string.risk_brief_self_health_managed, roleStatus.dayCount)
                textRiskDetail.setText(R.string.risk_detail_self_health_managed)

                // update Color scheme
                setTextColor(ContextCompat.getColor(this, R.color.text_risk_medium))
                textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_medium)

                // update Button style
                buttonReport.setBackgroundResource(R.drawable.background_button_report)
            }
            RiskStatus.CLEAR -> {
                // update Detail View
                textRiskTitle.setText(R.string.risk_title_clear)
                textRiskBrief.setText(R.string.risk_brief_clear)
                textRiskDetail.setText(R.string.risk_detail_clear)

                // update Color scheme
                setTextColor(ContextCompat.getColor(this, R.color.text_risk_low))
                textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_low)

                // update Button style
                buttonReport.setBackgroundResource(R.drawable.background_button_report)
            }
        }

        // The report button, last report time and white background are hidden for NORMAL and
        // CLEAR. The brief is hidden only for NORMAL. INVISIBLE keeps their space, so the layout
        // does not shift between statuses.
        setReportLayoutVisible(roleStatus.status != RiskStatus.NORMAL && roleStatus.status != RiskStatus.CLEAR)
        setBriefLayoutVisible(roleStatus.status != RiskStatus.NORMAL)
    }

    /**
     * Applies one colour to all four status texts; callers that want a different colour on one of
     * them set it afterwards.
     */
    private fun setTextColor(color: Int) {
        textRiskTitle.setTextColor(color)
        textRiskBrief.setTextColor(color)
        textRiskDetail.setTextColor(color)
        textLastReportTime.setTextColor(color)
    }

    private fun setupAppUpdater() {
        // Checks Google Play for a newer release once per onCreate and reports the result in a
        // snackbar with the two given messages.
        appUpdater = AppUpdater(this)
                .setDisplay(Display.SNACKBAR)
                .setContentOnUpdateAvailable(getString(R.string.app_new_update))
                .setContentOnUpdateNotAvailable(getString(R.string.app_no_update))
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
        appUpdater.start()
    }

    /**
     * Cycles NORMAL → RISKY → HOME_QUARANTINED → HOME_ISOLATED → SELF_HEALTH_MANAGED → CLEAR →
     * NORMAL and keeps dayCount. The assignment runs the roleStatus observer, so the screen
     * redraws and a step into a stay-home status starts location updates. Nothing is stored
     * through UserManager.
     */
    private fun moveToNextStatus() {
        roleStatus = when (roleStatus.status) {
            RiskStatus.NORMAL -> {
                RoleStatus(RiskStatus.RISKY, roleStatus.dayCount)
            }
            RiskStatus.RISKY -> {
                RoleStatus(RiskStatus.HOME_QUARANTINED, roleStatus.dayCount)
            }
            RiskStatus.HOME_QUARANTINED -> {
                RoleStatus(RiskStatus.HOME_ISOLATED, roleStatus.dayCount)
            }
            RiskStatus.HOME_ISOLATED -> {
                RoleStatus(RiskStatus.SELF_HEALTH_MANAGED, roleStatus.dayCount)
            }
            RiskStatus.SELF_HEALTH_MANAGED -> {
                RoleStatus(RiskStatus.CLEAR, roleStatus.dayCount)
            }
            RiskStatus.CLEAR -> {
                RoleStatus(RiskStatus.NORMAL, roleStatus.dayCount)
            }
        }
    }

    private fun setReportLayoutVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
        val value = if (visible) View.VISIBLE else View.INVISIBLE
        buttonReport.visibility = value
        textLastReportTime.visibility = value
        viewWhiteBackground.visibility = value
    }

    private fun setBriefLayoutVisible(visible: Boolean) {
        val value = if (visible) View.VISIBLE else View.INVISIBLE
        textRiskBrief.visibility = value
    }

    private fun getLastReportTime(): String? {
        UserManager.getLastReportDate()?.let {
            // Formats the stored date as four-digit year, month and day separated by dots, then a
            // 24-hour time, in the default locale and time zone. It returns null when no report
            // date is stored, and updateLastReportTime then shows the "none" text.
            return SimpleDateFormat("yyyy.MM.dd HH:mm").format(it)
        } ?: run {
            return null
        }
    }

    /**
     * Re-runs the action that asked for the permission. Location goes back through
     * startLocationService, so its status and tracking-switch checks still apply.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            // location permission request
            RequestCode.REQUEST_PERMISSION_LOCATION -> {
                startLocationService()
            }
            // phone call permission request
            RequestCode.REQUEST_PERMISSION_PHONE_CALL -> {
                call1922()
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Unknown request codes fall back to the generic rationale text.
        val message = when(requestCode) {
            // location permission request
            RequestCode.REQUEST_PERMISSION_LOCATION -> {
                getString(R.string.permission_need_location)
            }
            // phone call permission request
            RequestCode.REQUEST_PERMISSION_PHONE_CALL -> {
                getString(R.string.permission_need_phone_call)
            }
            else -> getString(R.string.permission_rationale)
        }

        // After a permanent denial the system no longer shows its own prompt, so the dialog
        // explains why the permission is needed and offers to open the app's settings. Otherwise a
        // short toast shows the same message.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.permission_request_title))
                .setRationale(message)
                .build()
                .show()
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}
