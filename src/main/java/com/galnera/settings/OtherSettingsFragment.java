/*
 * Settings tab fragment that shows organisation and device details from the local options table.
 * It offers three buttons: refresh those details from the server, download and install a new app
 * build, and upload the database and log files. Tapping the voucher text lets the user enter a
 * voucher by hand or by barcode scan. onActivityCreated opens the data source, binds and colours
 * the views, loads one OptionsTable snapshot into optionGlobal and attaches the listeners. Each
 * action runs a confirmation dialog, then an AsyncTask behind the shared progress dialog, then a
 * result dialog whose retry reruns the action.
 */
package com.galnera.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnera.barcodescanner.BarcodeScannerActivity;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.sync.SalesRaiderAuth;
import com.galnera.sync.SyncIn;
import com.galnera.sync.SyncOut;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.io.File;

/**
 * Settings tab that shows additional information about the organization and the device.
 * Buttons allow updating(overwriting) the data in the database, updating the application
 * and sending the database to the server.
 */

public class OtherSettingsFragment extends Fragment{

	/**
	 * Root view inflated in onCreateView; every findViewById lookup goes through it, so it must be
	 * set before onActivityCreated runs.
	 */
	private View screen;

	//Activity that owns this tab fragment
	private Activity activity;
	/**
	 * Shared builder that every dialog method overwrites, so it only ever holds the most recently
	 * built dialog.
	 */
	private AlertDialog.Builder builder;

	//Datasource for reading and updating the options table
	private OptionTableDataSource datasourceOT;

	//Model of the local Option.db table
	private OptionsTable optionGlobal;

	//TextViews showing some information about organization
	private TextView company, clientNum, clientName, version, saleType, vaucher, deviceId;

	/**
	 * Suffix appended after the app's version name in the version row, for example "1.4 - A".
	 */
	private final static String DBVersion = "A";

	/**
	 * Holds the last dialog created from builder; each show method replaces the reference rather
	 * than dismissing the previous dialog.
	 */
	private AlertDialog alert;

	/**
	 * Decides what tapping the voucher does: true asks for confirmation first, false goes straight
	 * to the entry choice.
	 */
	private boolean hasVaucher;
	/**
	 * Single progress dialog reference shared by all background tasks; starting a second task
	 * replaces it, so dismissProgressDialog only closes the newest one.
	 */
	private ProgressDialog dialog;

	//Request code for barcode scanning
	private final static int REQUEST_SCAN_BARCODE = 1;

	/**
	 * Obtained in onActivityCreated and used only to create wakeLock.
	 */
	private PowerManager powerManager;
	/**
	 * Held only for the duration of a database upload: acquired in that task's onPreExecute and
	 * released in its onPostExecute.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * =============================================================================
	 * 
	 * Main methods that are called when this tab is used
	 * 
	 * =============================================================================
	 */

	@Override
	public void onAttach(Activity activity) {
		// Stored for use as the Context of dialogs, toasts, system services and the data source
		// for the rest of the fragment's life.
		this.activity = activity;

		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		// datasourceOT is created in onActivityCreated, which the fragment lifecycle runs before
		// onResume, so it is never null here.
		datasourceOT.open();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Closes the database whenever the tab leaves the foreground; any later database access
		// has to reopen it first, as onActivityResult does.
		datasourceOT.close();
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields across activity re-creation, which is why
		// onActivityCreated only creates a wake lock when none exists yet.
		setRetainInstance(true);
	}

	//Use the defined layout for this tab/view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {

		// Inflating with a null parent means the layout's own root layout parameters are ignored;
		// the view is kept in screen for later lookups.
		screen = inflater.inflate(R.layout.activity_other_settings, null);

		return screen;
	}

	/**
	 * Initializes the data source, views and listeners once the activity is created
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: the data source must be open before getSettings is called below, and the
		// views must be bound before populateWithInfo writes to them.
		initDBSource();
		catchTextViews();
		setThemeColorsToLabelViews();

		powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// The field survives re-creation because the instance is retained, so this check keeps a
		// single lock instead of creating a new one each time.
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		}

		// Snapshot of the options row used for display and by uploadDatabase; the other actions
		// read fresh settings themselves.
		optionGlobal = datasourceOT.getSettings();
		populateWithInfo();

		setButtonListeners();

	}

	/**
	 * =============================================================================
	 * 
	 * Methods used for showing OtherSettings initial information
	 * 
	 * =============================================================================
	 */

	private void initDBSource() {
		// Created against the owning activity and opened at once, because getSettings is called
		// within the same onActivityCreated pass.
		datasourceOT = new OptionTableDataSource(activity);
		datasourceOT.open();
	}

	/**
	 * Method used for catching all TextViews from the defined xml layout
	 */
	private void catchTextViews() {
		company = (TextView) screen.findViewById(R.id.company);
		clientNum = (TextView) screen.findViewById(R.id.clientNum);
		clientName = (TextView) screen.findViewById(R.id.clientName);
		version = (TextView) screen.findViewById(R.id.version);
		saleType = (TextView) screen.findViewById(R.id.saleType);
		vaucher = (TextView) screen.findViewById(R.id.vaucher);
		deviceId = (TextView) screen.findViewById(R.id.deviceID);
	}

	/**
	 * Applies one theme colour as text colour to seven label views and as background to the three
	 * action buttons; Color.parseColor throws IllegalArgumentException if the theme string is not
	 * a valid colour.
	 */
	private void setThemeColorsToLabelViews() {

		((TextView) screen.findViewById(R.id.company_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.clientNum_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.clientName_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.version_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.saleType_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.vaucher_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((TextView) screen.findViewById(R.id.deviceID_lbl)).setTextColor(Color.parseColor(getThemeColor()));
		((RelativeLayout) screen.findViewById(R.id.checkForCompanyUpdate)).setBackgroundColor(Color.parseColor(getThemeColor()));
		((RelativeLayout) screen.findViewById(R.id.updateApp)).setBackgroundColor(Color.parseColor(getThemeColor()));
		((RelativeLayout) screen.findViewById(R.id.sendDatabase)).setBackgroundColor(Color.parseColor(getThemeColor()));
	}

	private String getThemeColor() {
		return ThemeUtils.getColor(ThemeUtils.CURRENT_THEME);
	}

	/**
	 * Method that populates TextViews with information taken from the DB
	 */
	private void populateWithInfo() {
		// Each getter's value is shown as is, with no fallback for empty values.
		company.setText(optionGlobal.getCompany());
		clientNum.setText(optionGlobal.getUser());
		clientName.setText(optionGlobal.getComment());
		deviceId.setText(optionGlobal.getImei());

		setDBVersionText();
		setSalesTypeText();
		setupVaucher();
	}

	/**
	 * Shows the installed versionName followed by DBVersion; if the package lookup throws,
	 * versionName stays empty and the row reads " - A".
	 */
	private void setDBVersionText() {
		String versionName = "";
		try {
			versionName = activity.getPackageManager().
					getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(versionName + " - " + DBVersion);
	}

	private void setSalesTypeText() {
		String saleT = optionGlobal.getTypeSales();
		// getTypeSales must not be null, since equals is called on it. Either of the two exvan
		// constants shows the exvan label; any other value, including an empty string, falls to
		// the pre-sale label.
		if (saleT.equals(OptionsTable.CLIENT_EXVAN) || saleT.equals(OptionsTable.CLIENT_EXVAN_MERCHENDISING)) {
			saleType.setText("ExVan");
		} else {
			saleType.setText("PreSale");
		}
	}

	private void setupVaucher() {
		// Re-derives both the voucher text and hasVaucher from whatever optionGlobal currently
		// holds, so it reflects a newly saved voucher once optionGlobal has been reassigned.
		setVaucher(optionGlobal);
	}

	private void setVaucher(OptionsTable ot)
	{
		// The voucher is stored in the password column; the value must be non-null, as length is
		// called on it.
		String vuacherId = ot.getPassword();
		hasVaucher = vuacherId.length() > 0; // a stored voucher is only changed after the question
		// For example, a stored "AB12" is shown in italics and sets hasVaucher to true, while an
		// empty value shows a fixed placeholder and leaves it false.
		if (vuacherId.length() > 0) {		    
			vaucher.setText(StringUT.italic(vuacherId));
		} else {
			vaucher.setText(StringUT.italic("Няма наличен"));

		}
	}


	/**
	 * =============================================================================
	 * 
	 * Methods used for setting the onClick listeners of the defined buttons
	 * 
	 * =============================================================================
	 */

	/**
	 * Method that finds and listens for any click on the specific buttons
	 */
	private void setButtonListeners() {

		// These view ids must exist in the inflated layout, or findViewById returns null and
		// setting the listener throws.
		screen.findViewById(R.id.checkForCompanyUpdate).setOnClickListener(mSettingsUpdateListener);

		screen.findViewById(R.id.updateApp).setOnClickListener(mUpdateAppListener);

		screen.findViewById(R.id.sendDatabase).setOnClickListener(mSendDBListener);

		// The voucher value itself acts as the button for entering or replacing it.
		vaucher.setOnClickListener(mVaucherOnClickListener);

	}

	private final View.OnClickListener mVaucherOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With no stored voucher, the user goes straight to choosing an entry method;
			// otherwise a yes/no confirmation comes first.
			if (hasVaucher) {
				showChangeVaucherDialog();
			} else {
				showVaucherEntryChoiceDialog();
			}
		}
	};

	/**
	 * Listener that handles the update of the application
	 */
	private final View.OnClickListener mUpdateAppListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Animations.clickAnimation(v);

			// Demo profiles get a notice instead; the settings-refresh listener below has no such
			// check.
			if (!MainActivity.isDemo()) {

				// The connection is checked before the confirmation dialog, so without a network
				// the user never reaches the download.
				if(isNetworkConnected()){
					showUpdateAppDialog();
				}else{
					showNoNetworkConnectionDialog();
				}

			} else {
				showRestrictedForDemoDialog();
			}
		}
	};

	/**
	 * Listener that handles sending the database to the server
	 */
	private final View.OnClickListener mSendDBListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Animations.clickAnimation(v);

			if (!MainActivity.isDemo()) {

				if(isNetworkConnected()){
					showSendDbDialog();
				}else{
					showNoNetworkConnectionDialog();
				}

			} else {
				showRestrictedForDemoDialog();
			}

		}
	};

	protected void showRestrictedForDemoDialog() {
		// runOnUiThread runs the dialog at once when already on the UI thread, which is the case
		// when called from the click listeners.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DialogUT.noActionDialog(activity, R.drawable.alert_warning, R.string.title_demo_user, R.string.msg_functionallity_unavailable_for_profile);
			}
		});
	}

	protected void showChangeVaucherDialog() 
	{
		builder = new AlertDialog.Builder(activity);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);		
		builder.setMessage("Вече има зададен номер на ваучер! Искате ли да го промените?");
		builder.setPositiveButton("Да", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				// Confirming simply continues to the same entry-choice dialog that is shown when
				// no voucher exists.
				showVaucherEntryChoiceDialog();
			}
		});
		builder.setNegativeButton("Не", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();
	}

	protected void showVaucherEntryChoiceDialog() 
	{			
		// A two-item single-choice list; the click handler matches the chosen item by its text, so
		// the strings added here and compared below must stay identical.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
		adapter.add("Ръчно");
		adapter.add("Сканирай БАРКОД");

		builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the user must pick an option or press the negative button to close
		// it.
		builder.setCancelable(false);        
		builder.setTitle("Въвеждане на ваучер");

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String choice = adapter.getItem(which);
				if (choice.equals("Ръчно")) 
				{
					showManualVaucherInputDialog();
				}
				else if (choice.equals("Сканирай БАРКОД"))
				{
					// The scanned result comes back through onActivityResult under
					// REQUEST_SCAN_BARCODE.
					openBarcodeScannerActivityForResult();
				}
			}
		});

		builder.setNegativeButton("Отмени", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//User clicked Cancel
			}
		});
		alert = builder.create();
		alert.show();					
	}

	private void showManualVaucherInputDialog() 
	{
		builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);							
		builder.setTitle("Ваучер #:");		            
		final EditText input = new EditText(activity);
		// Asks for the soft keyboard for the new EditText before the dialog is shown, so the user
		// can type straight away.
		DialogUT.showSoftKeyboard(activity, input);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);	
		input.requestFocus();
		builder.setView(input);
		builder.setPositiveButton("Запази", new OnClickListener() {                          
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {  
				// The typed text is saved exactly as entered, with no trimming or empty check; an
				// empty entry is also passed to saveVaucherInDb.
				String vaucherNum = input.getText().toString();					
				saveVaucherInDb(vaucherNum);													
			}
		});
		builder.setNegativeButton("Отмени", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {                                                    
				//User clicked Cancel
			}
		});
		alert = builder.create();
		alert.show();	
	}

	private void saveVaucherInDb(final String vaucherNum) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(activity, "", "Запаметяване на Ваучер. Моля изчакайте...", true);
			}

			@Override
			protected Boolean doInBackground(Void... params) 
			{	
				// the voucher is the licence: only one that the config server knows for this device is kept
				if (!new SalesRaiderAuth(activity, false).updateAuth(optionGlobal.getImei(), vaucherNum)) return false;
				// Reached only when updateAuth returned true. Re-reads the whole row so the other
				// columns are current, changes only the password column and writes it back; the
				// update result becomes the task result.
				optionGlobal = datasourceOT.getSettings();
				optionGlobal.setPassword(vaucherNum);
				return (datasourceOT.updateOption(optionGlobal) ? true : false);
			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				// Dismissed first, so the toast is not hidden behind the spinner.
				dismissProgressDialog();

				if (result) {		    	
					// setupVaucher recomputes this from the new optionGlobal password straight
					// after, so both agree.
					hasVaucher = true;
					setupVaucher();
					Toast.makeText(activity, "Успешно запаметяване на Ваучер #: " + vaucherNum , Toast.LENGTH_SHORT).show();
				} else {
					// Shown both when authorisation was refused and when the database update
					// failed; the two cases are not told apart.
					Toast.makeText(activity, "Неуспешно запаметяване на Ваучер #: " + vaucherNum , Toast.LENGTH_LONG).show();
				}			
			}
		}.execute();
	}

	private void dismissProgressDialog(){
		// The null check covers a call before any task has run, and isShowing prevents dismissing
		// a dialog that is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void openBarcodeScannerActivityForResult() 
	{
		Intent intent = new Intent(activity, BarcodeScannerActivity.class);                
		// Called on the fragment, so the result is delivered to this fragment's onActivityResult
		// rather than only to the activity.
		startActivityForResult(intent, REQUEST_SCAN_BARCODE);
	}

	/**
	 * Listener that handles the data update(overwrite) in the database
	 */
	private final View.OnClickListener mSettingsUpdateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Animations.clickAnimation(v);

			// This button has no demo check, unlike the app-update and database-upload buttons.
			if(isNetworkConnected()){
				showSettingsUpdateDialog(v);
			}else{
				showNoNetworkConnectionDialog();
			}

		}
	};

	private void showSettingsUpdateDialog(final View view) {
		builder = new AlertDialog.Builder(activity);
		builder.setMessage("Искате ли да обновите данните?");
		builder.setPositiveButton("Да", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				// The clicked view is passed on only so that a failed attempt can be retried with
				// the same argument.
				performDataUpdate(view);
			}
		});
		builder.setNegativeButton("Не", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();
	}

	private void showUpdateAppDialog() {
		builder = new AlertDialog.Builder(activity);
		builder.setMessage("Обновяване на версията на приложението!");
		builder.setPositiveButton("Да", new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {	
				updateAppVersion();
			}
		});
		builder.setNegativeButton("Не", new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();
	}

	private void showSendDbDialog() {
		builder = new AlertDialog.Builder(activity);
		builder.setMessage("Искате ли да изпратите базата данни към сървъра?");
		builder.setPositiveButton("Да", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				uploadDatabase();
			}
		});
		builder.setNegativeButton("Не", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();
	}

	private void performDataUpdate(final View view) {         

		// Reads a fresh row rather than optionGlobal, so a voucher saved since the tab opened is
		// used.
		OptionsTable ot = datasourceOT.getSettings();

		// Constructed on the UI thread and then used inside doInBackground.
		final SalesRaiderAuth auth = new SalesRaiderAuth(activity, false);

		final String imei = ot.getImei();
		final String vaucher = ot.getPassword();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(activity, "", "Обновяване на данни. Моля, изчакайте...", true);
			}

			@Override
			protected Boolean doInBackground(Void... params) 
			{	
				boolean isSuccessful = false;

				// The && short-circuits: company data is fetched only after authorisation
				// succeeds. The progress dialog itself is handed to updateCmp.
				if(auth.updateAuth(imei, vaucher) && auth.updateCmp(dialog))
				{	    		
					isSuccessful = true;
				}
				return (isSuccessful ? Boolean.TRUE : Boolean.FALSE);

			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				dismissProgressDialog();
				if (result) 
				{					
					// On success the user must acknowledge, which then restarts at MainActivity.
					showSettingsUpdateSuccessDialog();  
				} else {                    	
					showSetingsUpdateFailDialog(view);
				}
			}
		}.execute();
	}

	private void showSettingsUpdateSuccessDialog() 
	{
		builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);	
		builder.setMessage("Данните бяха обновени успешно!");
		builder.setPositiveButton("Добре", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				resetAppToMainActivity();
			}
		});	                
		alert = builder.create();
		alert.show();                    					
	}

	private void showSetingsUpdateFailDialog(final View view) 
	{
		builder = new AlertDialog.Builder(activity);
		builder.setTitle("Неуспешно обноввяване на данни!");
		builder.setIcon(R.drawable.alert_warning);              		           			     		        	            
		builder.setPositiveButton("Опитай пак", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	                        
				// Retry reruns the whole flow, including re-reading settings and both server
				// calls.
				performDataUpdate(view);
			}

		});
		builder.setNegativeButton("Отмени", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();                    		   			
	}

	private void uploadDatabase() 
	{
		final SyncOut syncOut = new SyncOut(activity);
		// Unlike the other actions, the upload takes the IMEI and voucher from the optionGlobal
		// snapshot, which saveVaucherInDb refreshes after a successful save.
		final String imei = optionGlobal.getImei();
		final String vaucher = optionGlobal.getPassword();
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				// Keeps the device awake while the upload runs. Each run acquires once here and
				// releases once in onPostExecute, so retries from the fail dialog stay balanced.
				wakeLock.acquire();
				dialog = ProgressDialog.show(activity, "", "Изпращане на база данни. Моля, изчакайте...", true);
			}

			@Override
			protected Boolean doInBackground(Void... params) 
			{	
				// Sends the database and log files together using the device IMEI and voucher as
				// credentials; any false return leads to the retry dialog.
				return (syncOut.uploadDbAndLogFiles(activity, imei, vaucher) ? true : false);
			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				dismissProgressDialog();
				if (result) 
				{					
					DialogUT.noActionDialog(activity, "Базата данни беше изпратена успешно!", null, false);
				} else {
					showDBsendFailDialog();
				}
				// Released only after the result dialog is shown, matching the single acquire in
				// onPreExecute.
				wakeLock.release();
			}

		}.execute();
	}

	private void showDBsendFailDialog()
	{
		builder = new AlertDialog.Builder(activity);
		builder.setTitle("Неуспех!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Възникна проблем с връзката при изпращането на базата данни!");
		builder.setPositiveButton("Опитай пак", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	                    		
				uploadDatabase();                   		
			}
		});
		builder.setNegativeButton("Отмени", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//User clicked Cancel.
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * =============================================================================
	 * 
	 * Methods used for updating(overwriting) currently use version of the application
	 * 
	 * =============================================================================
	 */

	private void updateAppVersion() {
		// Reads fresh settings for the IMEI and voucher, as performDataUpdate does.
		OptionsTable ot = datasourceOT.getSettings();

		final SyncIn syncIn = new SyncIn(activity);

		final String imei = ot.getImei();
		final String vaucher = ot.getPassword();

		new AsyncTask<Void, Void, Boolean>() {

			SalesRaiderAuth auth;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(activity, "", "Изтегляне.Може да отнеме няколко минути!\nМоля, изчакайте...", true);
				// The auth object is built on the UI thread in onPreExecute, with the flag set to
				// true here while the other actions pass false, then used by the download in the
				// background.
				auth = new SalesRaiderAuth(activity, true);
			}

			@Override
			protected Boolean doInBackground(Void... params) 
			{	
				return (syncIn.downloadNewAppVersion(imei, vaucher, auth) ? Boolean.TRUE : Boolean.FALSE);
			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				dismissProgressDialog();

				if (result) 
				{					
					showUpdateAppSuccessDialog();	
				} 
				else
				{                   	
					// syncIn is passed on so the failure dialog can check for the downloaded file
					// and show the message syncIn recorded.
					showUpdateAppFailDialog(syncIn);
				}	
			}
		}.execute();
	}

	private void showUpdateAppFailDialog(final SyncIn syncIn) {
		builder = new AlertDialog.Builder(activity);
		builder.setTitle("Неуспешно изтегляне!");
		builder.setIcon(R.drawable.alert_warning);

		// Selects the dialog: if the app file exists, syncIn's message is shown with a retry; if
		// not, a fixed message is shown with only an acknowledge button.
		final boolean appFileExists = syncIn.appFileExists();

		if (appFileExists) {

			builder.setMessage(syncIn.getMessage());

			builder.setPositiveButton("Опитай пак", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	                        
					updateAppVersion();
				}

			});
			builder.setNegativeButton("Отмени", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//User clicked Cancel.
				}
			});
		} else {
			builder.setMessage("Не е налична версия за обновяване!");
			builder.setPositiveButton("Добре", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}

			});
		}

		alert = builder.create();
		alert.show();                    		   			
	}

	private void showUpdateAppSuccessDialog() {
		builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setMessage("Изтеглянето завърши успешно!");
		builder.setPositiveButton("Инсталирай", new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {	
				// Install is a separate user step after the download; cancelling leaves the
				// downloaded file where it is.
				initApkInstallProcess();
			}
		});
		builder.setNegativeButton("Отмени", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				//User clicked Cancel.					    
			}
		});
		alert = builder.create();
		alert.show();
	}

	private void initApkInstallProcess() {				    	
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the system package installer on the fixed DDR.apk path at the root of external
		// storage; this path must match where the download saved the file.
		intent.setDataAndType(Uri
				.fromFile(new File(Environment.getExternalStorageDirectory() + "/DDR.apk")),
				"application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task, separate from this app's
		// back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Method that checks if the device has active network connection
	 * 
	 * @return True if it is connected
	 */
	private boolean isNetworkConnected() {

		ConnectivityManager cm = 
				(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when there is no default network, so both null and a
		// non-connected network count as offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			// There is no connected active network.
			return false;
		} else
			return true;
	}

	private void showNoNetworkConnectionDialog(){
		DialogUT.noActionDialog(activity, "Проблем!", "Няма връзка с интернет!", true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case REQUEST_SCAN_BARCODE:
			if (resultCode == Activity.RESULT_OK) {                                
				// The scanner must return the code under the "Barcode" extra; cancelled or failed
				// scans are ignored.
				final String vaucher = data.getStringExtra("Barcode");
				// When the scanner activity covered this one, onPause closed the data source, and
				// activity results arrive before the fragment resumes. Calling onResume reopens
				// the database before saveVaucherInDb reads and writes it.
				onResume();
				saveVaucherInDb(vaucher);
			}
			break;
		}
	}

	// Send back to MainActivity to check client authorization
	private void resetAppToMainActivity() {
		Intent intent = new Intent(activity, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity, so the
		// user returns to that instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
