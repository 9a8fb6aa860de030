/*
 * Caches the device's last known location in a singleton and exposes it as coordinates, a
 * "lat,long" string and a geocoded place name. A fix is only requested when the persisted user
 * preference is on, and only stored once the location permission is granted. requestRawLocation
 * writes the fused provider's last location into the private field that every getter reads.
 * Getters called with retry=true start one request and then reread the field once, so they return
 * null if no fix has been stored by then.
 */
package com.syrino.android.presenters.location

import android.location.Geocoder
import android.location.Location
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationServices
import com.syrino.android.contexts.MBApplication
import com.syrino.android.extensions.doIfNotBlankOrNull
import com.syrino.android.extensions.isApproxZero
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.User
import com.syrino.android.models.utils.SharedPrefUtil
import com.syrino.android.presenters.permission.DevicePermissionHandler
import com.syrino.android.presenters.utils.AppUtil
import java.io.IOException
import java.util.Locale

object LocationTracker {
  /**
   * Stays null until a fix is loaded; a null result from the provider never overwrites an earlier
   * fix.
   */
  private var location: Location? = null

  @JvmStatic
  var isEnabled = SharedPrefUtil.getBoolean("pref_location", false)
    private set

  @JvmStatic
  val isLocationAvailable: Boolean
    get() = location?.let {
      // A fix at (0,0) counts as unavailable, following areValidCoordinates.
      areValidCoordinates(it.latitude, it.longitude)
    } ?: false

  @JvmStatic
  fun enableLocation(enable: Boolean) {
    isEnabled = enable
    SharedPrefUtil.putBoolean("pref_location", isEnabled)
  }

  @JvmStatic
  val isDeviceLocationEnabled: Boolean
    get() = LocationManagerCompat.isLocationEnabled(AppUtil.getLocationService())

  @JvmStatic
  fun shouldPromptForLocation(): Boolean
    = Community.current().isFeatureEnabled(10) &&
        isDeviceLocationEnabled &&
        !User.current().hasRealLocation()

  @JvmStatic
  fun requestRawLocation() {
    if (isEnabled) {
      // The permission result is handed to loadLastLocation; when the preference is off, nothing
      // is requested.
      DevicePermissionHandler.handlePermission({ loadLastLocation(it) }, DevicePermissionHandler.Permission.LOCATION)
    }
  }

  private fun loadLastLocation(granted: Boolean) {
    if (granted) {
      val lastLocation = LocationServices.FusedLocationApi.getLastLocation(MBApplication.getMainActivity().googleApiClient)
      if (lastLocation != null) {
        location = lastLocation
      }
    }
  }

  @JvmStatic
  fun getLocationLatitude(retry: Boolean): Double? = if (location == null) {
    if (retry) {
      requestRawLocation()
      getLocationLatitude(false)
    } else {
      null
    }
  } else {
    location!!.latitude
  }

  @JvmStatic
  fun getLocationLongitude(retry: Boolean): Double? = if (location == null) {
    if (retry) {
      requestRawLocation()
      getLocationLongitude(false)
    } else {
      null
    }
  } else {
    location!!.longitude
  }

  @JvmStatic
  val locationString: String
    get() = location?.run { "$latitude,$longitude" } ?: "1000,1000"

  val resolvedAddress: String
    get() {
      val geocoder = Geocoder(MBApplication.getContext(), Locale.getDefault())
      // Each getter call with retry=true may start another request; if either coordinate is still
      // null the address is "".
      if (getLocationLatitude(true) == null || getLocationLongitude(true) == null) {
        return ""
      }
      var myCurrentLocation = ""
      try {
        val addresses = geocoder.getFromLocation(getLocationLatitude(true)!!, getLocationLongitude(true)!!, 1)
        if (addresses.isNotEmpty()) {
          val address = addresses.firstOrNull()
          address?.let {
            var placeName = it.locality

            // Example: locality "Austin" with country code "US" and adminArea "Texas" gives
            // "Austin, Texas". A blank locality leaves only the region, and a blank region leaves
            // a trailing ", ".
            placeName?.doIfNotBlankOrNull { myCurrentLocation = "$this, " }

            if (it.countryCode == "US") {
              placeName = it.adminArea
            } else {
              placeName = it.countryName
            }

            placeName?.doIfNotBlankOrNull { myCurrentLocation += this }
          }
        }
      } catch (ex: IOException) {
        //ignored
      }

      return myCurrentLocation
    }

  @JvmStatic
  fun areValidCoordinates(latitude: Double?, longitude: Double?): Boolean =
    latitude != null && longitude != null && !(latitude.isApproxZero() && longitude.isApproxZero())
}
