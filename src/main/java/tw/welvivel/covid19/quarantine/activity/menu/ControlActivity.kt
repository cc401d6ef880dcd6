/*
 * Shows two switches, one for location tracking and one for health report notifications, each
 * reflecting state read from LocationTrackingControl and ReportNotificationControl. Turning
 * location on or off stores the choice and sends a local ACTION_TRACKING_BROADCAST carrying the
 * new value, and turning it on may first ask for location permission through the EasyPermissions
 * callbacks. The notification switch calls ReportNotificationManager instead. updateUI re-reads
 * both states on every start and whenever a cancel broadcast arrives, and sets mUpdatingUI so the
 * listeners ignore those programmatic changes.
 */
package tw.welvivel.covid19.quarantine.activity.menu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.android.synthetic.main.activity_control.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import tw.welvivel.covid19.quarantine.BaseApplication
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.activity.BaseActivity
import tw.welvivel.covid19.quarantine.helper.PermissionUtils
import tw.welvivel.covid19.quarantine.manager.ReportNotificationManager
import tw.welvivel.covid19.quarantine.manager.UserManager

class ControlActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * Action and extra names are prefixed with the app's package name, read from
         * BaseApplication.instance when the companion is first used, so that instance must exist
         * by then.
         */
        private val PACKAGE_NAME = BaseApplication.instance.packageName
        internal val ACTION_TRACKING_BROADCAST = "$PACKAGE_NAME.action.TRACKING_BROADCAST"
        internal val ACTION_TRACKING_BROADCAST_CANCEL = "$PACKAGE_NAME.action.TRACKING_BROADCAST_CANCEL"
        internal val EXTRA_LOCATION = "$PACKAGE_NAME.extra.LOCATION"
    }

    /**
     * When tracking is cancelled somewhere else, this re-reads the stored state so the switch
     * follows it while the activity exists.
     */
    private val trackingCancelBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        setSupportActionBar(toolbar)

        // header
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // gps
        controlGps.findViewById<TextView>(R.id.text).setText(R.string.control_gps)
        // notification
        controlNotification.findViewById<TextView>(R.id.text).setText(R.string.control_notification)

        // gps switcher
        controlGps.findViewById<Switch>(R.id.sw).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                if (mUpdatingUI) return
                if (isChecked) {
                    // When the helper returns true nothing is stored here; the permission
                    // callbacks below then either store true or uncheck the switch.
                    if (!PermissionUtils.askLocationPermissionIfNeeded(this@ControlActivity))
                        onLocationTrackingControlChanged(true)
                } else {
                    onLocationTrackingControlChanged(false)
                }
            }
        })
        // notification switch
        controlNotification.findViewById<Switch>(R.id.sw).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                if (mUpdatingUI) return
                if (isChecked) {
                    ReportNotificationManager.turnOnNotification()
                } else {
                    ReportNotificationManager.turnOffNotification()
                }
            }
        })

        // Registered in onCreate and unregistered in onDestroy, so cancel broadcasts are heard
        // even while the activity is stopped.
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            trackingCancelBroadcastReceiver,
            IntentFilter(ACTION_TRACKING_BROADCAST_CANCEL)
        )
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so coming back from app settings or the permission dialog shows the
        // current permission and role state.
        updateUI()
    }

    override fun onDestroy() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(trackingCancelBroadcastReceiver)
        super.onDestroy()
    }

    // Set while updateUI shows the state, so the listeners neither store it nor broadcast it.
    private var mUpdatingUI = false

    private fun updateUI() {
        // isClickable only blocks taps. Setting isChecked below fires the listeners when the state
        // changes, and mUpdatingUI makes them ignore it.
        mUpdatingUI = true
        // Taps are allowed only when the role needs staying home; isEnable is false without that
        // status, so the switch then shows off and stays off.
        controlGps.findViewById<Switch>(R.id.sw).isClickable = UserManager.getRoleStatus().status.needStayHome
        controlGps.findViewById<Switch>(R.id.sw).isChecked = LocationTrackingControl.isEnable

        controlNotification.findViewById<Switch>(R.id.sw).isClickable = UserManager.getRoleStatus().status.needHealthReport
        controlNotification.findViewById<Switch>(R.id.sw).isChecked = ReportNotificationControl.isEnable
        mUpdatingUI = false
    }

    /**
     * Stores first and broadcasts second; SharedPreferences.apply updates memory at once, so
     * anything reading isEnable on receipt already sees the new value.
     */
    private fun onLocationTrackingControlChanged(enable: Boolean) {
        LocationTrackingControl.isEnable = enable
        val intent = Intent(ACTION_TRACKING_BROADCAST).putExtra(EXTRA_LOCATION, enable)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
        // A permanent denial opens a dialog that leads to the app's settings page, since the
        // system will not ask again; otherwise a short toast explains the need.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_request_title))
                    .setRationale(getString(R.string.permission_need_location))
                    .build()
                    .show()
        } else {
            Toast.makeText(this, getString(R.string.permission_need_location), Toast.LENGTH_SHORT).show()
        }
        // mUpdatingUI is false here, so if the switch was on, unchecking it fires the gps
        // listener, which stores false and broadcasts it.
        controlGps.findViewById<Switch>(R.id.sw).isChecked = false
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String?>) {
        // Neither the request code nor the granted list is inspected; any grant turns tracking on.
        onLocationTrackingControlChanged(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves like Back, returning to whichever screen opened this one.
        onBackPressed()
        return true
    }
}
