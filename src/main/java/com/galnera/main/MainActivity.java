/*
 * The app's entry dashboard. onCreate records the instance and application context for static
 * access, applies the stored theme before inflating the layout, starts first-run authentication
 * when the device id is not yet recognised, makes sure server settings exist and schedules the
 * periodic task sync. loadSettings, run on every resume and again after authentication finishes,
 * copies the settings row and company row into public static fields that other screens read
 * directly. The tiles call openSection, and the static lock and unlock helpers let dialogs and
 * background jobs such as GPSCust hold the screen orientation.
 */
package com.galnera.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnera.clients.ClientsActivity;
import com.galnera.dbsources.CompanyTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.ServerSettingsDataSource;
import com.galnera.dbtables.CompanyTable;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.items.ItemsActivity;
import com.galnera.payments.PaymentsActivity;
import com.galnera.reports.ReportsMainActivity;
import com.galnera.sales.SalesActivity;
import com.galnera.services.TaskAutoSyncService;
import com.galnera.settings.SettingsActivity;
import com.galnera.sync.SalesRaiderAuth;
import com.galnera.sync.SynchronizationActivity;
import com.galnera.tasks.TasksActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The dashboard: its tiles open every section of the app. It also holds the device's settings
 * that the other screens read as static fields, loaded from the settings row (Option) and the
 * company row when it starts and resumes. On the first start it creates the settings row from the
 * config server's answer for this device.
 */
public class MainActivity extends Activity {

	/**
	 * These statics are rewritten on every loadSettings call, so other screens only see current
	 * values after the dashboard has resumed at least once.
	 */
	public static boolean ISEXVAN = false;
	public static String STORE = "";
	public static boolean WHOLE_NUMS = false;
	/**
	 * TAX is the multiplier matching TAX_PERCENT: 1 + 20/100 = 1.2; loadSettings changes neither.
	 */
	public static int TAX_PERCENT = 20;
	public static double TAX = 1.2;
	public static boolean FISCAL_PRINT = false;
	public static boolean PRINT_DATECS = false;
	public static String decimalBaseUnit = "";
	public static String deliveryDateDelay = "";
	public static boolean CAN_EDIT_CLIENT = false;
	public static String manualBatch = "";
	public static String trackGPS = "";
	public static String TODAY = "";
	public static String TODAY_DASHED = "";
	public static String COMPANY = "";

	/**
	 * The voucher is the licence: a device without one runs the demo profile.
	 */
	private static boolean DEMO = true;

	/**
	 * Set in onCreate and never cleared, so getInstance and getAppContext return null until the
	 * dashboard has been created.
	 */
	private static MainActivity instance;
	private static Context appContext;

	/**
	 * Opened in onCreate and closed only in onDestroy, so every loadSettings call in between
	 * reuses this open source.
	 */
	private OptionTableDataSource datasourceOT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		appContext = getApplicationContext();
		datasourceOT = new OptionTableDataSource(this);
		datasourceOT.open();
		// The theme has to be chosen before setContentView, because views take their styling from
		// the theme when they are inflated.
		ThemeUtils.setCurrentTheme(datasourceOT.getUserTheme());
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_main);

		// Authentication runs only when the stored data does not yet match this device id;
		// otherwise the dashboard loads with what it already has.
		if (!datasourceOT.checkAuthentication(getImei())) {
			authenticate();
		}
		// Runs on every start; ServerSettingsDataSource.getSettingsOrDefaults fills in defaults
		// only when the paths are missing.
		createServerSettings();
		// the periodic task sync (TaskAutoSyncService), every half hour
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getService(this, 0,
						new Intent(this, TaskAutoSyncService.class), PendingIntent.FLAG_IMMUTABLE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up changes made on the settings screen as soon as the user comes
		// back to the dashboard.
		loadSettings();
	}

	@Override
	protected void onDestroy() {
		// Closing here is why authenticate checks isDestroyed before calling loadSettings, which
		// reads through this source.
		datasourceOT.close();
		super.onDestroy();
	}

	private String getImei() {
		String imei;
		try {
			// The IMEI is the device key sent to checkAuthentication and to the config server.
			imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// newer systems keep the IMEI from ordinary apps: the device's own id stands for it
			imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// A null id becomes the empty string, so the callers never receive null.
		return imei == null ? "" : imei;
	}

	/**
	 * First start: the config server's answer for this device (without a voucher) creates the
	 * settings row, then the company data is fetched.
	 */
	private void authenticate() {
		final String imei = getImei();
		final SalesRaiderAuth auth = new SalesRaiderAuth(this, false);
		// The server call runs in doInBackground, off the main thread; the follow-up work and the
		// UI refresh run in onPostExecute on the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return auth.authenticate(imei, "", false);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Comp runs only after a successful authenticate; a failed call still reloads
				// settings so the screen reflects whatever is stored.
				if (result) {
					auth.Comp(false);
				}
				if (!MainActivity.this.isDestroyed()) {
					loadSettings();
				}
			}
		}.execute();
	}

	/**
	 * The server paths that the settings screen would write, for a device that has none yet.
	 */
	private void createServerSettings() {
		ServerSettingsDataSource datasourceSS = new ServerSettingsDataSource(this);
		datasourceSS.open();
		datasourceSS.getSettingsOrDefaults();
		datasourceSS.close();
	}

	private void loadSettings() {
		// Each boolean below is derived from one settings column, and missing text columns become
		// empty strings so readers need not check for null.
		OptionsTable ot = datasourceOT.getSettings();
		ISEXVAN = OptionsTable.CLIENT_EXVAN.equals(ot.getTypeSales())
				|| OptionsTable.CLIENT_EXVAN_MERCHENDISING.equals(ot.getTypeSales());
		STORE = ot.getUser() == null ? "" : ot.getUser();
		decimalBaseUnit = ot.getBaseUnitType();
		// A base unit type of "0" switches quantities to whole numbers; any other value, including
		// null, leaves WHOLE_NUMS false.
		WHOLE_NUMS = "0".equals(decimalBaseUnit);
		FISCAL_PRINT = OptionsTable.PRINT_FISCAL_DATECS.equals(ot.getPrintType());
		// The fiscal print type sets both flags: FISCAL_PRINT for it alone, PRINT_DATECS for any
		// type other than PRINT_NONFISCAL.
		PRINT_DATECS = !OptionsTable.PRINT_NONFISCAL.equals(ot.getPrintType());
		deliveryDateDelay = ot.getDeliveryDateDelay();
		CAN_EDIT_CLIENT = OptionsTable.ACTIVE.equals(ot.getClientEdt());
		manualBatch = ot.getManualBatchChoice() == null ? "" : ot.getManualBatchChoice();
		trackGPS = ot.getTrackGPS() == null ? "" : ot.getTrackGPS();
		TODAY = DateUT.getToday();
		// Two-digit day, month and year joined by dashes; Locale.US keeps the digits ASCII
		// whatever the device language.
		TODAY_DASHED = new SimpleDateFormat("dd-MM-yy", Locale.US).format(new Date());
		// Any password that StringUT.validate accepts ends demo mode; the check is redone on each
		// load.
		DEMO = !StringUT.validate(ot.getPassword());

		CompanyTableDataSource datasourceCmp = new CompanyTableDataSource(this);
		datasourceCmp.open();
		CompanyTable company = datasourceCmp.getTable();
		datasourceCmp.close();
		// The company row's name wins when valid; otherwise the settings' company name is used,
		// and an empty string when that is null too.
		COMPANY = company != null && StringUT.validate(company.getCompanyName()) ? company.getCompanyName()
				: (ot.getCompany() == null ? "" : ot.getCompany());

		((TextView) findViewById(R.id.company)).setText(COMPANY);
		// The tiles are the siblings of the company label; the loop starts at index 1 so the first
		// child keeps its own colour.
		ViewGroup tiles = (ViewGroup) findViewById(R.id.company).getParent();
		for (int i = 1; i < tiles.getChildCount(); i++) {
			tiles.getChildAt(i).setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		}
	}

	/**
	 * Tile click handler: the tapped view's id picks the screen to open, and unknown ids do
	 * nothing.
	 */
	public void openSection(View v) {
		Animations.clickAnimation(v);
		switch (v.getId()) {
		case R.id.salesBtn:
			startActivity(new Intent(this, SalesActivity.class));
			break;
		case R.id.clientsBtn:
			startActivity(new Intent(this, ClientsActivity.class));
			break;
		case R.id.itemsBtn:
			startActivity(new Intent(this, ItemsActivity.class));
			break;
		case R.id.paymentsBtn:
			startActivity(new Intent(this, PaymentsActivity.class));
			break;
		case R.id.reportsBtn:
			startActivity(new Intent(this, ReportsMainActivity.class));
			break;
		case R.id.tasksBtn:
			// The tasks screen gets the extra set to false when it is opened from the dashboard.
			startActivity(new Intent(this, TasksActivity.class).putExtra("From notification", false));
			break;
		case R.id.syncBtn:
			startActivity(new Intent(this, SynchronizationActivity.class));
			break;
		case R.id.settingsBtn:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			break;
		}
	}

	public static boolean isDemo() {
		return DEMO;
	}

	public static MainActivity getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Keeps the screen in its current orientation while a dialog or a background job runs.
	 */
	public static void lockOrientation(Activity activity) {
		// The current configuration is read so the lock keeps whichever of portrait or landscape
		// is showing, rather than forcing one.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static void unlockOrientation(Activity activity) {
		// UNSPECIFIED hands orientation back to the system, undoing lockOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
