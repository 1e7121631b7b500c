package com.teltezo.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Fills its location fields from the constructor, so a new instance already holds whatever
 * getLocation found. The four listener callbacks below are empty, and getLocation removes its
 * update registrations before it returns.
 */
public class LocationTracker implements LocationListener {

	private final Context context;

	// flag for GPS status
	public boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for whether a location can be obtained
	boolean canGetLocation = false;

	Location location;

	protected LocationManager locationManager;

	public LocationTracker(Context context) {
		this.context = context;
		getLocation();
	}

	/**
	 * Tries the network provider first, then GPS when the network gave no fix. Returns null if no
	 * provider is enabled, and the current field value if anything throws; canGetLocation is then
	 * false.
	 */
	public Location getLocation() {
		try {
			 locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Log.v("isGPSEnabled", "=" + isGPSEnabled);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Log.v("isNetworkEnabled", "=" + isNetworkEnabled);

			if (!isGPSEnabled && !isNetworkEnabled) {
				// no location provider is enabled
			} else {
				this.canGetLocation = true;
		        // get the last known location from the network provider
				if (isNetworkEnabled) {
					location=null;
					if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
						) {
						 // Neither fine nor coarse permission is granted, so return null before
						 // registering for updates. The GPS branch is skipped too.
						 return location;
					}
						 // Registers this object for network updates at most every 1 ms and every
						 // 1 m of movement.
						 locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								1,
								1, this);
						Log.d("Network", "Network");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (location != null) {
								 location.getLatitude();
								 location.getLongitude();
							}
						}
					}

				if (isGPSEnabled) {
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								1,
								1, this);
						Log.d("GPS Enabled", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								 location.getLatitude();
								 location.getLongitude();

							}
							}
						}
					}
				}


		} catch (Exception e) {
			e.printStackTrace();
			canGetLocation = false;
		}
		locationManager.removeUpdates(this);

		return location;
	}





	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
