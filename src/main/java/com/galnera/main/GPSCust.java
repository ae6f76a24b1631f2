package com.galnera.main;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.galnera.clients.ClientsActivity;
import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbtables.CustTable;

import java.util.concurrent.CountDownLatch;

/**
 * Takes the device's current location for one customer and stores it as the customer's
 * gps_lat/gps_lon. The caller locks the screen orientation before; it is unlocked once the
 * coordinates are stored or cannot be taken.
 */
public class GPSCust implements LocationListener {

	private CustTable cust;
	private Activity activity;
	private LocationManager locationManager;
	private CountDownLatch done = new CountDownLatch(1);
	private boolean stored;

	public GPSCust(CustTable cust, Activity activity) {
		this.cust = cust;
		this.activity = activity;
	}

	/**
	 * Waits for the next fix of the GPS provider; onLocationChanged stores it.
	 */
	public void getCustomerCoordinates() {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(activity.getApplicationContext(),
					"GPS е изключен! Включете го и опитайте отново.", Toast.LENGTH_LONG).show();
			MainActivity.unlockOrientation(activity);
			done.countDown();
			return;
		}
		Toast.makeText(activity.getApplicationContext(), "Търсене на координати...",
				Toast.LENGTH_SHORT).show();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		locationManager.removeUpdates(this);

		cust.setGps_lat(String.valueOf(location.getLatitude()));
		cust.setGps_lon(String.valueOf(location.getLongitude()));

		CustTableDataSource datasource = new CustTableDataSource(activity);
		datasource.open();
		stored = datasource.update(cust);
		if (stored) {
			Toast.makeText(activity.getApplicationContext(), "Координатите на клиента са записани!",
					Toast.LENGTH_SHORT).show();
		}
		datasource.close();

		// The client list holds this same customer object, so a redraw shows its GPS mark.
		if (activity instanceof ClientsActivity) ClientsActivity.notifyAdapterOfDataSetChange();
		MainActivity.unlockOrientation(activity);
		done.countDown();
	}

	@Override
	public void onProviderDisabled(String provider) {
		locationManager.removeUpdates(this);
		MainActivity.unlockOrientation(activity);
		done.countDown();
	}

	/**
	 * Waits, off the main thread, until getCustomerCoordinates has stored the coordinates or
	 * could not take them; returns whether they were stored.
	 */
	public boolean waitForCoordinates() {
		try {
			done.await();
		} catch (InterruptedException e) {
			return false;
		}
		return stored;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
