package com.galnera.main;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.galnera.dbtables.SalesTable;

/**
 * Puts the device's location into a sale's gps_lat/gps_lon. The sale is saved right after, so
 * the last known fix is taken at once (GPS first, then the network); without one the fields are
 * left empty.
 */
public class GPSSales {

	private SalesTable sale;
	private Activity activity;

	public GPSSales(SalesTable sale, Activity activity) {
		this.sale = sale;
		this.activity = activity;
	}

	public void setSalesCoordinates() {
		Location location = null;
		try {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.w("PFL", "GPSSales: no location permission: " + e.getMessage());
		}
		if (location != null) {
			sale.setGps_lat(String.valueOf(location.getLatitude()));
			sale.setGps_lon(String.valueOf(location.getLongitude()));
		} else {
			sale.setGps_lat("");
			sale.setGps_lon("");
		}
	}
}
