package com.brideza.consermobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Follows the device's position through Android's LocationManager. Each fix is kept as the last
 * location ("latitude,longitude") and stored through DataSource.savePosition, which then uploads
 * the stored positions.
 */
class GeoLocationHandler : LocationListener {

    /**
     * The last fix as "latitude,longitude", or null before the first fix.
     */
    var lastLocationAsString: String? = null

    // The manager the updates were requested from; set once they are.
    private var locationManager: LocationManager? = null

    /**
     * Requests location updates once, and only when a location permission is granted; later calls
     * with the same context do nothing.
     */
    @SuppressLint("MissingPermission")
    fun startLocationBackgroundUpdate(context: Context) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager === locationManager) {
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Every provider the permission allows, except the passive one, which would repeat the
        // fixes of the others.
        for (provider in manager.getProviders(false)) {
            if (provider != LocationManager.PASSIVE_PROVIDER) {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
            }
        }
        locationManager = manager
    }

    override fun onLocationChanged(location: Location) {
        lastLocationAsString = "${location.latitude},${location.longitude}"
        DataSource.savePosition(location.longitude, location.latitude)
    }

    companion object {
        // At most one fix a minute from each provider, however far the device moved.
        private const val MIN_TIME_MS = 60000L
        private const val MIN_DISTANCE_M = 0f
    }
}
