@file:JvmName("HealthReportActivityKt")

package tw.welvivel.covid19.quarantine.activity

import android.Manifest

internal const val REQUEST_PERMISSION_CODE = 1337

val permissionList = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.MODIFY_AUDIO_SETTINGS,
    Manifest.permission.CAMERA
)
