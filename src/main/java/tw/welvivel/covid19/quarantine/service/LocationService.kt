/*
 * Uploads each GPS fix as one gps row through APIService.cht, with the key and id from
 * UserManager. Uploads run between a subscribe call and the matching unsubscribe or the service's
 * destruction. The subscribed flag makes both calls idempotent, so a repeated subscribe adds no
 * second request and the cancel broadcast goes out once per active subscription. Fixes arrive on
 * the main looper, and each upload is enqueued once, with its outcome only logged.
 */
package tw.welvivel.covid19.quarantine.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tw.welvivel.covid19.quarantine.activity.menu.ControlActivity
import tw.welvivel.covid19.quarantine.api.APIService
import tw.welvivel.covid19.quarantine.api.service.UploadGPSBody
import tw.welvivel.covid19.quarantine.helper.Log
import tw.welvivel.covid19.quarantine.manager.UserManager

/**
 * Bound by MainActivity: while subscribed, every GPS fix is uploaded to the CHT platform as a gps
 * row.
 */
class LocationService : Service() {

    private val TAG = "LocationService"
    /**
     * Minimum time between fixes, 60 000 ms or one minute; the distance filter passed with it is
     * zero metres.
     */
    private val UPDATE_INTERVAL = 60 * 1000L

    inner class LocalBinder : Binder() {
        val service: LocationService
            get() = this@LocationService
    }

    private val binder = LocalBinder()
    private var subscribed = false

    /**
     * One listener instance is kept so removeUpdates names the same object that was registered.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            uploadLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Unsubscribing here also sends the cancel broadcast when updates were active.
     */
    override fun onDestroy() {
        unsubscribeToLocationUpdates()
        super.onDestroy()
    }

    /**
     * The caller checks ACCESS_FINE_LOCATION first.
     */
    @SuppressLint("MissingPermission")
    fun subscribeToLocationUpdates() {
        if (subscribed) return
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f, locationListener, Looper.getMainLooper())
        subscribed = true
    }

    /**
     * Stopping tells the control screen that tracking is cancelled.
     */
    fun unsubscribeToLocationUpdates() {
        if (!subscribed) return
        locationManager().removeUpdates(locationListener)
        subscribed = false
        // Reached only after updates really stopped, since the early return skips it when nothing
        // was subscribed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ControlActivity.ACTION_TRACKING_BROADCAST_CANCEL))
    }

    private fun locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun uploadLocation(location: Location) {
        // Formats the fix's own time, not the upload time, in the default time zone, with a new
        // formatter on each call.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(location.time))
        val body = UploadGPSBody(lat = location.latitude, lon = location.longitude, value = arrayListOf(time))
        APIService.cht.uploadGPS(UserManager.getChtKey(), UserManager.getChtId(), arrayListOf(body))
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Log.i(TAG, "uploadGPS onResponse $response")
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(TAG, "uploadGPS onFailure $t")
                }
            })
    }
}
