/*
 * Runs a screen with two data tasks: archiving sales up to a chosen date, and uploading new
 * customer GPS coordinates over FTP. Archiving goes onArchive, then the date picker built in
 * onCreateDialog, then dDateSetListener, then archiveData, which deletes sales and their lines on
 * a background thread and shows one of several alerts. Syncing goes onSyncGPS, which checks the
 * network and the hasNew flag and asks for confirmation, then syncCoordinates, which connects,
 * uploads, and on success calls updateCustomers. Results pass from doInBackground to onPostExecute
 * through fields, and the data sources are closed in onPause and reopened in onResume.
 */
package com.galnera.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class DataSettingsActivity extends Activity {

	Context context;
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	protected static final int ARCHIVE_DATA_DIALOG = 0;
	private SalesTableDataSource datasourceSt;
	private SalesLineTableDataSource datasourceSlt;
	private CustTableDataSource datasourceCt;
	/**
	 * Picker date, starting as today; month is zero-based as in Calendar and DatePicker, and the
	 * listener overwrites these with the last date chosen.
	 */
	private int pYear, pMonth, pDay;
	/**
	 * Set by the first onDateSet so a repeated callback cannot start a second archive; cleared
	 * again by onArchive.
	 */
	private boolean fired = false;
	/**
	 * Set only in onCreate and read only in onSyncGPS, so it keeps the value found when the screen
	 * was created.
	 */
	private boolean hasNew;
	private AlertDialog alert;
	private ProgressDialog dialog2;
	/**
	 * Written in doInBackground and read in onPostExecute of the coordinate sync; success is true
	 * only if the connection worked and the upload reported success.
	 */
	private boolean success;
	SyncOut syncOut;
	FTPClient ftpClient;
	private boolean isConnected;
	/**
	 * Archive results written by the background task and read in onPostExecute to choose the
	 * alert.
	 */
	private boolean salesDel = false;
	private boolean salesLinesDel = false;
	private boolean isExported;
	/**
	 * Static reference used by the anonymous tasks to lock and unlock orientation.
	 */
	static DataSettingsActivity activity;
	String archiveDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_settings);

		context = this;
		activity = this;
		datasourceSt = new SalesTableDataSource(this);
		datasourceSlt = new SalesLineTableDataSource(this);
		datasourceCt = new CustTableDataSource(this);
		// Opened here because checkHasNew below runs before onResume opens all three sources.
		datasourceCt.open();

		// Get current date for default date in DatePickerDialog
		Calendar c = Calendar.getInstance();
		pYear = c.get(Calendar.YEAR);
		pMonth = c.get(Calendar.MONTH);
		pDay = c.get(Calendar.DAY_OF_MONTH);

		RelativeLayout archiveBtn = (RelativeLayout) findViewById(R.id.archiveBtn);
		RelativeLayout syncGPSBtn = (RelativeLayout) findViewById(R.id.syncGPSBtn);
		Button dummyBtn = (Button) findViewById(R.id.dummyBtn);
		Button dummyBtn1 = (Button) findViewById(R.id.dummyBtn1);

		// Set theme color
		archiveBtn.setBackgroundColor(Color
				.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		syncGPSBtn.setBackgroundColor(Color
				.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn.setBackgroundColor(Color
				.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn1.setBackgroundColor(Color
				.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));

		hasNew = datasourceCt.checkHasNew();
	}

	// DatePickerDialog DatePickerDialog.OnDateSetListener

	private DatePickerDialog.OnDateSetListener dDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			pYear = year;
			pMonth = monthOfYear;
			pDay = dayOfMonth;

			// Only the first callback after resetFired archives; later ones just log.
			if (fired) {
				Log.i("DatePicker", "Double fire occured.");
			} else {
				fired = true;
				archiveData(pDay, pMonth, pYear);
			}
		}
	};

	public void onArchive(View v) {
		Animations.clickAnimation(v);

		// Must run before the dialog is shown, or a date chosen after an earlier archive would be
		// ignored.
		resetFired();
		showDialog(ARCHIVE_DATA_DIALOG);
	}

	private void archiveData(int day, int month, int year) {
		datasourceSt.open();
		datasourceSlt.open();

		// Indeterminate progress dialog shown on the UI thread before the task starts;
		// onPostExecute dismisses it.
		ProgressDialog dialog2 = ProgressDialog.show(context, "",
				"Архивиране. Моля, изчакайте...", true);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(activity);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// delete sales up to the chosen date and their lines
				isExported = datasourceSt.checkIsExported();
				// The returned list is passed straight to deleteLinesForSale, which removes the
				// lines of those sales.
				List<String> delSales = datasourceSt.deleteSalesUpToDate(day,
						month, year);
				salesLinesDel = datasourceSlt.deleteLinesForSale(delSales);
				salesDel = false;
				// Example: three sales returned gives salesDel true; an empty list leaves it
				// false.
				if (delSales.size() > 0) {
					salesDel = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog2.dismiss();

				// Both flags, or either one alone in the next branch, produce the same title; only
				// when neither is set does isExported choose between the two warning titles.
				if (salesDel && salesLinesDel) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Данните за продажби бяха архивирани.");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});

					AlertDialog alert = builder.create();
					alert.show();

				} else if (salesDel || salesLinesDel) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Данните за продажби бяха архивирани.");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					if (isExported) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("Няма налични данни за архивиране.");
						builder.setIcon(R.drawable.alert_warning);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						
					} else {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("Данните не са отчетени.");
						builder.setIcon(R.drawable.alert_warning);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						
					}
				}
				// Orientation is released after the alert is shown, matching the lock in
				// onPreExecute.
				MainActivity.unlockOrientation(activity);
			}

		}.execute();
	}

	public void onSyncGPS(View v) {
		Animations.clickAnimation(v);

		// Network state is checked first; hasNew then decides between the confirmation prompt and
		// a warning.
		if (isNetworkConnected()) {
			if (hasNew) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Искате ли да синхронизирате новите координати?");
				builder.setPositiveButton("Да",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int backButton) {
								// The confirmation is closed before syncCoordinates opens its
								// progress dialog.
								if (alert.isShowing()) {
									alert.dismiss();
								}
								syncCoordinates();
							}
						});
				builder.setNegativeButton("Не",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				alert = builder.create();
				alert.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Няма данни за синхронизиране!");
				builder.setIcon(R.drawable.alert_warning);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int backButton) {

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// No internet connection available
			SynchronizationActivity.messageNoInternet(this);
		}
	}

	private void syncCoordinates() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(activity);
				// Kept in a field so onPostExecute can dismiss it.
				dialog2 = ProgressDialog.show(context,
						"",
						"Синхронизиране на координати. Моля, изчакайте...",
						true);
				syncOut = new SyncOut(context);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A new FTPClient is stored in the field and handed to connectFTP; the upload runs
				// only if that connection succeeded.
				isConnected = syncOut.connectFTP(ftpClient = new FTPClient());

				if (isConnected) {
					success = syncOut.uploadGPSCoordinates();
				} else {
					success = false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog2.dismiss();

				// Customers are updated only after a successful upload; on failure isConnected
				// chooses between the upload-problem and connection-failed messages.
				if (success) {
					updateCustomers();
					showAlertDialog("Координатите бяха синхронизирани успешно!",
							null, false);
				} else {
					if (isConnected) {
						showAlertDialog("Неуспех!",
								"Възникна проблем по време на синхронизацията!",
								true);
					} else {
						showAlertDialog("Неуспех!",
								"Неуспешно установяване на връзка със сървъра!с",
								true);
					}
				}
				MainActivity.unlockOrientation(activity);
			}

		}.execute();
	}

	private void updateCustomers() {
		// Each new customer is passed back to update; an empty list changes nothing.
		List<CustTable> newCusts = datasourceCt.getNewCustomers();
		if (newCusts.size() > 0) {
			for (CustTable ct : newCusts) {
				datasourceCt.update(ct);
			}
		}
	}

	/**
	 * This only checks that an active network is connected. It does not test whether the server
	 * can be reached.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no active network, which counts as not
		// connected.
		return ni != null && ni.isConnected();
	}

	public void resetFired() {
		fired = false;
	}

	/**
	 * A null title or message is left unset, and showIcon adds the warning icon; the OK button
	 * only closes the dialog.
	 */
	private void showAlertDialog(String title, String message, boolean showIcon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title != null) {
			builder.setTitle(title);
		}

		if (message != null) {
			builder.setMessage(message);
		}

		if (showIcon) {
			builder.setIcon(R.drawable.alert_warning);
		}

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than ARCHIVE_DATA_DIALOG returns null.
		Dialog dialog = null;
		switch (id) {
		case ARCHIVE_DATA_DIALOG:
			dialog = new DatePickerDialog(this, dDateSetListener, pYear,
					pMonth, pDay);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.data_settings, menu);
		return true;
	}

	@Override
	protected void onResume() {
		// Removing the managed dialog makes the next showDialog rebuild the picker from the
		// current pYear, pMonth and pDay; the sources closed in onPause are reopened here.
		removeDialog(ARCHIVE_DATA_DIALOG);
		datasourceSt.open();
		datasourceSlt.open();
		datasourceCt.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Closing the sources here means any code using them must run between onResume and
		// onPause.
		removeDialog(ARCHIVE_DATA_DIALOG);
		datasourceSt.close();
		datasourceSlt.close();
		datasourceCt.close();
		super.onPause();
	}
}
