/*
 * Looks up one last known position when constructed, trying GPS first and the network provider
 * when GPS gives none. It never asks for location updates.
 */
package name.zalrilin.name.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known position, from GPS or else the network. */
public class GPSTracker {

	public boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	Location location;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		try {
			if (isGPSEnabled) location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null && isNetworkEnabled) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			// Without location permission the lookup throws SecurityException, and the tracker
			// then reports no position.
			location = null;
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// Returns 0 when no position was found, so check canGetLocation first.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}
}
