/*
 * A started service that keeps the device awake while it waits for a network connection and then
 * syncs tasks on a background thread. Every start goes through handleIntent, which acquires a full
 * wake lock, stops at once if background data is disabled, and otherwise hands off to
 * attemptDownload. While offline, attemptDownload turns Wi-Fi on and re-posts itself every 7
 * seconds until connected or for about a minute, then runs PollTask. PollTask syncs through
 * SyncIn, or posts a failure notification, and its onPostExecute turns Wi-Fi off if the service
 * turned it on, releases the lock and stops the service.
 * onDestroy releases the lock at once if the poll finished, or after a 10 second grace period if
 * it did not.
 */
package com.galnera.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.sync.SyncIn;

import java.util.Date;

public class TaskAutoSyncService extends Service{
	
	/**
	 * Static copy of the service context, set in handleIntent and handed to SyncIn from PollTask's
	 * background thread.
	 */
	private static Context contextAutoService;
	/**
	 * Failure text appended on every unsuccessful poll and never cleared here, so messages from
	 * earlier failures in the same process build up in later notifications.
	 */
	public static String notifText = "";

	/**
	 * Static and replaced on every start: handleIntent releases a lock still held, then creates and
	 * acquires a new one, and the releases in onPostExecute and onDestroy act on whichever lock is
	 * current.
	 */
	protected static PowerManager.WakeLock mWakeLock;
	private static String TAG = "PFL";
	private WifiManager wifi;
	private OptionsTable option;
	private boolean isConnected;
	/**
	 * Set by PollTask once its background work ends; onDestroy uses it to choose between an
	 * immediate and a delayed wake lock release.
	 */
	private boolean pollRunSuccess;
	/**
	 * Connection checks left before the poll runs offline and reports the failure.
	 */
	private int connectAttemptsLeft;
	private Context context;
	
	@Override
	public IBinder onBind(Intent server) {
		return null;
	}

	/**
	 * The lock is acquired first so the device stays awake through the network wait and the sync;
	 * the intent argument is never read.
	 */
	private void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		mWakeLock.acquire();

		context = this;
		contextAutoService = context;
		OptionTableDataSource datasourceOT = new OptionTableDataSource(context);
		datasourceOT.open();
		option = datasourceOT.getSettings();
		datasourceOT.close();
		final NetworkInfo activeNetwork;
		ConnectivityManager cm;

		pollRunSuccess = false;
		connectAttemptsLeft = 9;
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// First, check if the application has obtained background data privileges
		if (!(cm.getBackgroundDataSetting())) {
			stopSelf();
		} else {
			activeNetwork = cm.getActiveNetworkInfo();
			// Determine if a network is connected or connecting
			isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			attemptDownload(activeNetwork);
		}
	}

	
	/**
	 * Runs on the main thread. When offline it enables Wi-Fi if it is off, re-reads the connection
	 * state and re-posts itself every 7 seconds, at most connectAttemptsLeft times. Once connected,
	 * or out of attempts, it starts PollTask.
	 */
	private void attemptDownload(final NetworkInfo activeNetwork) {
		if (!isConnected) {
			Log.v(TAG, "Not connected to the Internet.");

			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (!wm.isWifiEnabled()) {
				wifi = wm;
				wifi.setWifiEnabled(true);
				wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				Log.v(TAG, "Enabling WiFi...");
			}
			Log.v(TAG, "Waiting for WiFi to connect...");
			isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (!isConnected && --connectAttemptsLeft > 0) {
				Handler handler = new Handler();
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						attemptDownload(((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
					}
				};
				// Try to connect in 7 sec
				handler.postDelayed(r, 7000);
			} else {
				new PollTask().execute();
			}

		} else {
			Log.v(TAG, "Internet connection is present. Continuig with export...");
			new PollTask().execute();
		}
	}

	/**
	 * Both start callbacks route to handleIntent. onStartCommand does not call super, so each
	 * start runs handleIntent only once.
	 */
	@Override
	public void onStart(Intent intent, int startingID) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startingID) {
		handleIntent(intent);
		// If the process is killed, the system does not recreate the service until it is started
		// again explicitly.
		return START_NOT_STICKY;
	}

	public void onDestroy() {
		super.onDestroy();
		if (pollRunSuccess) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} else {
			// The poll never finished here, for example because background data was off or Wi-Fi
			// never connected, so the lock is released 10 seconds later.
			Handler handler = new Handler();
			final Runnable r = new Runnable() {
				public void run() {
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
				}
			};

			// Let the process run for 10 sec more. If it is still running,
			// wakelock will be released anyway
			handler.postDelayed(r, 10000);
		}
	}
	

	/**
	 * doInBackground runs off the main thread and either syncs or notifies. onPostExecute runs on
	 * the main thread, cleans up and calls stopSelf, which leads to onDestroy with pollRunSuccess
	 * already true.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {
		// This is run in a background thread
		@Override
		protected Void doInBackground(Void... params) {
			Log.w(TAG, "TaskAutoSync Has been started...");
			if (isConnected) {
				// sync tasks when connected
				SyncIn.syncTasks(contextAutoService, option, null);
			} else {
				Log.w(TAG, "Connection to server unsuccessful!");
				notifText += ("Неуспешно свързване към сървъра!\n");
				createNotification(context);
			}

			// Set on both branches, so it marks that the poll finished, not that the sync
			// succeeded.
			pollRunSuccess = true; // set success to true
			Log.w(TAG, "Has been stopped!");
			return null;
		}

		// Runs on the UI thread after the background work
		@Override
		protected void onPostExecute(Void result) {
			// Close wifi connection and do releases on wake lock

			if (wifi != null) {
				// wifi is assigned only when attemptDownload switched Wi-Fi on, so Wi-Fi that was
				// already on before this service started is left on.
				if (wifi.isWifiEnabled()) {
					wifi.setWifiEnabled(false);
				}
			}

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			stopSelf();
		}

		protected void onPreExecute() {
		}
	}

	/**
	 * Uses Notification.Builder above API 11 and the legacy fields otherwise. The title carries
	 * the current epoch milliseconds, and the fixed id 0 makes each failure replace the previous
	 * notification.
	 */
	@SuppressLint("NewApi")
	private void createNotification(Context context) {

		Intent intent = new Intent(context, AutoExportService.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = null;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification.Builder(context).setContentTitle("Неуспешно автоматично отчитане - " + new Date().getTime()).setContentText(notifText)
					.setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent).build();
		} else {
			notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = "Paraflow Mobile";
			notification.when = System.currentTimeMillis();
			String title = "Неуспешно автоматично отчитане - " + new Date().getTime();
			notification.contentIntent = pIntent;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, notification);

	}

}
