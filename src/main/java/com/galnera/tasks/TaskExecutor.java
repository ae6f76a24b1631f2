/*
 * Runs one stored task: the constructor reads the task's type string as an integer, and
 * executeTask dispatches on it to a handler that does the work and reports success or failure to
 * the calling TaskFragment. The settings and app-update handlers read the device IMEI and password
 * from the stored options. They open the options data source before reading and close it when
 * done. The type is held in a static field, so it reflects the most recently constructed executor,
 * and executeTask must be called after construction.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.main.GPSCust;
import com.galnera.main.MainActivity;
import com.galnera.sync.SalesRaiderAuth;
import com.galnera.sync.SyncIn;
import com.galnera.sync.SyncOut;

@SuppressLint("NewApi")
public class TaskExecutor extends Activity{
	
	private static String TAG 		= "PFL";
	private static String TAGCUR 	= "Task Executor: ";
	
	private Context context;
	private SyncIn syncIn;
	private SyncOut syncOut;
	private OptionTableDataSource datasourceOT;
	private static int TASK_TYPE;
	private SalesRaiderAuth auth;
	private TaskTable taskGlobal;
	private TaskFragment callingFragment;

	
	
	public TaskExecutor(Context context, TaskTable taskGlobal, TaskFragment callingFragment){
		this.context = context;
		this.taskGlobal = taskGlobal;
		this.callingFragment = callingFragment;
		syncIn = new SyncIn(context);
		syncOut = new SyncOut(context);
		auth = new SalesRaiderAuth(context, false);
		datasourceOT = new OptionTableDataSource(context);
		// getType must hold a numeric string; otherwise parseInt throws NumberFormatException and
		// construction fails.
		TASK_TYPE = Integer.parseInt(taskGlobal.getType());
		Log.d(TAG, TAGCUR + "Current task type is: " + TASK_TYPE);
	}
	
	
	/**
	 * EXPORT_SALES and EXPORT_SALES_DAY take the same export path. Each handler reports its result
	 * to callingFragment before returning, except takePhoto, which hands control to the camera
	 * preview instead.
	 */
	public void executeTask(){
		if(TASK_TYPE == TaskTable.UPDATE_APP)
			updateAppVersion();
		else if(TASK_TYPE == TaskTable.UPDATE_SETTINGS)
			updateSettings();
		else if(TASK_TYPE == TaskTable.UPDATE_FULL_DATA)
			syncInData(true, true, false, true);
		else if(TASK_TYPE == TaskTable.UPDATE_NUMS)
			syncInData(false, false, true, false);
		else if(TASK_TYPE == TaskTable.UPDATE_CLIENTS)
			syncInData(false, true, false, false);
		else if(TASK_TYPE == TaskTable.UPDATE_ITEMS)
			syncInData(true, false, false, false);
		else if(TASK_TYPE == TaskTable.UPDATE_PAYMENTS)
			syncInData(false, false, false, true);
		else if(TASK_TYPE == TaskTable.EXPORT_SALES)
			exportSales(syncOut);
		else if(TASK_TYPE == TaskTable.EXPORT_SALES_DAY)
			exportSales(syncOut);
		else if(TASK_TYPE == TaskTable.TAKE_PHOTO)
			takePhoto();
		else if(TASK_TYPE == TaskTable.GET_CUST_GPS)
			getCustGPS();
	}
	
	
	
	
	private void updateAppVersion() {
		Log.d(TAG, 					TAGCUR + "Preparing to download App update...");
		datasourceOT.open();
		OptionsTable ot 			= datasourceOT.getSettings();
		String imei 				= ot.getImei();
		String vaucher 				= ot.getPassword();
		// This update builds its own SalesRaiderAuth with true, unlike the shared field built with
		// false that updateSettings uses.
		SalesRaiderAuth auth 		= new SalesRaiderAuth(context, true);
		boolean downloadSuccess 	= syncIn.downloadNewAppVersion(imei, vaucher, auth);
		
		if(downloadSuccess){
			Log.d(TAG,   			TAGCUR + "App download success!");
			callingFragment.setTaskExecuteSuccess(true);
		}
		else{
			Log.d(TAG,   			TAGCUR + "App download fail!");
			callingFragment.setTaskExecuteSuccess(false);
			// On failure, whether an app file is present is also recorded on the fragment
			// alongside the failed result.
			callingFragment.appFileExists = syncIn.appFileExists();
		}
		datasourceOT.close();
	}

	
	
	
	private void updateSettings() {
		Log.d(TAG,						TAGCUR + "Preparing to update settings...");
		datasourceOT.open();
		OptionsTable ot 				= datasourceOT.getSettings();
		String imei 					= ot.getImei();
		String vaucher 					= ot.getPassword();
		
		// The boolean from updateAuth alone decides what the fragment is told.
		if(auth.updateAuth(imei, vaucher)){
			Log.d(TAG,  				TAGCUR + "Settings update success!");
			callingFragment.setTaskExecuteSuccess(true);
		}else{
			Log.d(TAG,  				TAGCUR + "Settings update fail!");
			callingFragment.setTaskExecuteSuccess(false);
		}
		datasourceOT.close();
	}


	
	
	private void syncInData(boolean items, boolean clients, boolean nums, boolean payments) {
		Log.d(TAG, TAGCUR + "Preparing to sync in data...");
		// The parts as DataDownloadActivity groups them: items with stores (and stock ex-van),
		// clients with price lists and required items, payments, number sequences.
		SyncIn dataSyncIn = new SyncIn(context, new boolean[]{items, items && MainActivity.ISEXVAN, false, items, clients, clients, clients, payments, nums});
		boolean syncSuccess = dataSyncIn.syncData();
		callingFragment.setDataSyncMessage(dataSyncIn.getDownloadInfoString());
		Log.d(TAG,   TAGCUR + (syncSuccess ? "Sync in data success!" : "Sync in data fail!"));
		callingFragment.setTaskExecuteSuccess(syncSuccess);
	}
	
	
	
	private void exportSales(SyncOut syncOut) {
		Log.d(TAG,						TAGCUR + "Preparing to export sales...");
		boolean exportSuccess 			= syncOut.exportData();
		if(exportSuccess){
			Log.d(TAG,  				TAGCUR + "Sale export success!");
			callingFragment.setTaskExecuteSuccess(true);
		}else{
			Log.d(TAG,   				TAGCUR + "Sale export fail!");
			callingFragment.setTaskExecuteSuccess(false);
		}
		
	}
	
	
	
	/**
	 * GPSCust asks for the fix on the main thread, as the client list does, while this thread
	 * waits until the client's coordinates are stored or cannot be taken (GPS off).
	 */
	private void getCustGPS() {
		Log.d(TAG,  					TAGCUR + "Preparing to take the client's GPS coordinates...");
		final Activity activity 		= callingFragment.getActivity();
		CustTableDataSource datasourceCT = new CustTableDataSource(context);
		datasourceCT.open();
		final GPSCust gps 				= new GPSCust(datasourceCT.getCustTableFromCustNum(taskGlobal.getCustNum()), activity);
		datasourceCT.close();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.lockOrientation(activity);
				gps.getCustomerCoordinates();
			}
		});
		callingFragment.setTaskExecuteSuccess(gps.waitForCoordinates());
	}
	
	
	
	/**
	 * The progress dialog is dismissed first because this task type reports no result; control
	 * passes to the fragment's camera preview, which receives the task record.
	 */
	private void takePhoto() {
		callingFragment.dismissProgressDialog();
		Log.d(TAG,  					TAGCUR + "Preparing to switch to camera to take photo...");
		callingFragment.openCameraPreview(taskGlobal);
		finish();
	}
	
	
	
	
	
}
