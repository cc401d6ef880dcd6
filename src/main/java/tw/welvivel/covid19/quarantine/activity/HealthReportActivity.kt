/*
 * Hosts the health-report navigation screens and keeps asking for microphone, audio-settings and
 * camera access. onCreate chooses the navigation graph's start screen from whether a face
 * embedding is stored: with none, the face intro opens, and otherwise the report screen opens.
 * Every onResume checks the permissions again, so a denied request is retried when the user comes
 * back. After a permanent denial, an app-settings dialog opens, and a toast appears if the user
 * returns from settings still missing any permission.
 */
package tw.welvivel.covid19.quarantine.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import tw.welvivel.covid19.quarantine.R
import tw.welvivel.covid19.quarantine.face.FaceEmbedHelper

internal const val REQUEST_PERMISSION_CODE = 1337

/**
 * hasPermissions passes only when every entry here is granted. A single missing one triggers a new
 * request for the whole array.
 */
val permissionList = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS,
    Manifest.permission.CAMERA
)

class HealthReportActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_report)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setStartDestination()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        requestPermission()
    }

    // The toolbar's Up arrow behaves like the Back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    // A plain denial shows no UI here and is retried on the next onResume. Only a "don't ask
    // again" denial leads to the settings dialog.
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.permission_request_title))
                .setRationale(getString(R.string.permission_rationale))
                .build()
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from the app settings screen opened by AppSettingsDialog
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (!EasyPermissions.hasPermissions(this, *permissionList)) {
                Toast.makeText(this, R.string.permission_rationale, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // EasyPermissions calls this again once request 1337 is fully granted. At that point
    // hasPermissions is true, so the call does nothing.
    @AfterPermissionGranted(REQUEST_PERMISSION_CODE)
    private fun requestPermission() {
        if (!EasyPermissions.hasPermissions(this, *permissionList)) {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_rationale),
                REQUEST_PERMISSION_CODE,
                *permissionList
            )
        }
    }

    private fun setStartDestination() {
        val navFragment =
            supportFragmentManager.findFragmentById(R.id.health_report_nav_host_fragment) as NavHostFragment
        val navController = navFragment.navController
        val navGraph = navController.navInflater.inflate(R.navigation.navigation_graph)
        // A null embedding and an empty one both count as missing and lead to the face intro
        // screen first.
        navGraph.startDestination = if (FaceEmbedHelper.getEmbed().isNullOrEmpty()) {
            R.id.healthReportFaceIntroFragment
        } else {
            R.id.healthReportFragment
        }
        // The graph is assigned only after its start destination is chosen, so the controller
        // opens at that screen.
        navFragment.navController.graph = navGraph
    }
}
