/*
 * Lets the user choose which data groups to download from the server, then runs the download off
 * the UI thread. The checkbox choices become a nine-flag array that is handed to SyncIn, and
 * SyncIn's syncData does the work inside an AsyncTask while a progress dialog is shown. The data
 * sources are opened in onCreate and onResume and closed in onPause. A download starts only when
 * an active network is connected, the export check read at creation passed, and the user confirms
 * the dialog. If SyncIn reports failure, a retry dialog reruns the same selection.
 */
package com.galnera.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

public class DataDownloadActivity extends Activity {
	
	/**
	 * Static handle to the latest instance, set in onCreate; the AsyncTask callbacks pass it to
	 * lock and unlock the screen orientation.
	 */
	private static DataDownloadActivity activity;
	private static String TAG = "PFL";
	
	private Context context;
	
	// CheckBox' for the screen
	private CheckBox itemsChk, clientsChk, paymentsChk,promosChk, numSeqChk;
	private Button dummyBtn;
	
	/**
	 * Read once in onCreate from the sales data source and not refreshed in onResume; when false,
	 * onDownload shows a blocking message instead of the confirmation dialog.
	 */
	private boolean isExported;
	/**
	 * Flags in the fixed order items, inventories, promotions, store, contacts, relations, groups,
	 * payments, num; built by downloadDataFromServer and read when SyncIn is constructed, so a
	 * retry reuses the last built array.
	 */
	private boolean[] dataSync;
	
	//sync in
	private SyncIn syncIn;
	
	// Data sources
	private InventTableDataSource datasourceIt;
	private CustTableDataSource datasourceCt;
	private PriceTableDataSource datasourcePT;
	private NumSeqTableDataSource datasourceNum;
	private SalesTableDataSource datasourceST;
	
	/**
	 * Created by downloadData and dismissed in onPostExecute, so it covers exactly one background
	 * run.
	 */
	private ProgressDialog dialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_download);
		activity = this;
		context = this;
		
		
		/*
		 * DataSource initialization
		 */
		datasourceIt = new InventTableDataSource(context);
		datasourceCt = new CustTableDataSource(context);
		datasourcePT = new PriceTableDataSource(context);
		datasourceNum = new NumSeqTableDataSource(context);
		datasourceST = new SalesTableDataSource(context);
		
		/*
		 * DataSource open
		 */
		datasourceIt.open();
		datasourceCt.open();
		datasourcePT.open();
		datasourceNum.open();
		datasourceST.open();
		
		
		
		// setting screen's items
		itemsChk = (CheckBox) findViewById(R.id.itemsChk);
		clientsChk = (CheckBox) findViewById(R.id.clientsChk);
		paymentsChk = (CheckBox) findViewById(R.id.paymentsChk);
		promosChk = (CheckBox) findViewById(R.id.promosChk);
		numSeqChk = (CheckBox) findViewById(R.id.numSeqChk);
		dummyBtn = (Button) findViewById(R.id.dummyBtn);
		
		// Without ISEXVAN the promotions box is unchecked and made unclickable, so the promotions
		// flag stays false.
		if (!MainActivity.ISEXVAN) { promosChk.setChecked(false); promosChk.setClickable(false); }//promotions only for exvan
		// This only sets the default; the user can still tick the number-sequence box.
		if (datasourceNum.checkHasTypeOne()){ numSeqChk.setChecked(false); }
		
		dummyBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		isExported = datasourceST.checkIsExported();
	}
	
	
	/**
	 * Reopens the data sources that onPause closes, so they are usable again when the screen
	 * returns.
	 */
	@Override
	protected void onResume() {
		// Data Source re-open
		datasourceIt.open();
		datasourceCt.open();
		datasourcePT.open();
		datasourceNum.open();
		datasourceST.open();
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		// Data Source close
		datasourceIt.close();
		datasourceCt.close();
		datasourcePT.close();
		datasourceNum.close();
		datasourceST.close();
		
		super.onPause();
	}


	/**
	 * Returning false keeps any options menu from being shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	
	
	/**
	 * Checks run in a fixed order: network first, then the export flag, then a confirmation whose
	 * "yes" button starts downloadDataFromServer; the negative button does nothing.
	 */
	@SuppressLint("Wakelock")
	public void onDownload(View v) {
		
		Animations.clickAnimation(v);
		if (isNetworkConnected()){
			if (isExported){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage("Искате ли да заредите избраните данни?");

			    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	downloadDataFromServer();
			               }
			         });

			    builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                               
			                }
			         });
			    AlertDialog alert = builder.create();
			    alert.show();

				
				
			}else{
				DialogUT.noActionDialog(this,"Има неотчетени данни!","Моля направете отчет преди да заредите данните!",true);
			}
			
			
	   }else{
		   SynchronizationActivity.messageNoInternet(this);//if no Internet show this
	   }
		
	}
	
	/**
	 * Maps checkboxes to flags; some boxes set several flags. Example: items and clients checked
	 * with ISEXVAN true gives [true, true, false, true, true, true, true, false, false] and the
	 * log line "Started download of: | items | store | inventory | clients |".
	 */
	protected void downloadDataFromServer() {
		
		StringBuilder loadData = new StringBuilder();
		// local variables bool values
		boolean items, inventories, promotions, store, contacts, relations, groups, payments, num;
		items = inventories = promotions = store = contacts = relations = groups = payments = num = false;
		
		loadData.append("Started download of: ");
		
		if(itemsChk.isChecked()){
			//store is loaded together with items
			items = store = true;
			loadData.append("| items | store ");
			if (MainActivity.ISEXVAN){
				inventories = true;
				loadData.append("| inventory ");//inventories = true
			}
		}
		if(clientsChk.isChecked()){
			contacts = relations = groups = true;
			loadData.append("| clients ");
		}
		if(paymentsChk.isChecked()){
			payments = true;
			loadData.append("| payments ");
		}
		if(promosChk.isChecked()){
			promotions = true;
			loadData.append("| promotions ");
		}
		if(numSeqChk.isChecked()){
			num = true;
			loadData.append("| numbers ");
		}
		loadData.append("|");
		
		// Each flag's position in this literal fixes its index in the array that SyncIn receives.
		dataSync = new boolean[]{items, inventories, promotions, store, contacts, relations, groups, payments, num};
		Log.w(TAG, loadData.toString());
		
		downloadData();
	}
	
	/**
	 * This method starts the download process
	 */
	private void downloadData(){
		// The true argument makes the progress dialog indeterminate; it is shown before the task
		// runs so it is visible for the whole download.
		dialog = ProgressDialog.show(context, "", "Зареждане на данни. Моля, изчакайте...", true);
		(new AsyncTask<Void, Void, Boolean>() {
		
			   // Runs on the UI thread. A new SyncIn is built on every run, retries included, from
			   // the current dataSync.
			   protected void onPreExecute() {
				   MainActivity.lockOrientation(activity);
				   syncIn = new SyncIn(context, dataSync);//init syncIn
	           }
			   
               // Runs on a worker thread; its result is simply the boolean from syncData.
               protected Boolean doInBackground(final Void ... args) {
            	   return syncIn.syncData();
               }

               // Back on the UI thread. Both branches show SyncIn's info string, either as the
               // result or inside the retry dialog, and the orientation is unlocked in either
               // case.
               protected void onPostExecute(Boolean success) {
            	   if (dialog.isShowing()) dialog.dismiss();
            	   
            	   if(success){
            		   DialogUT.noActionDialog(context, "Бяха заредени: ", syncIn.getDownloadInfoString(), false);
            	   }else{
            		   DataDownloadActivity.this.showSyncAgainDialog(syncIn.getDownloadInfoString());
            	   }
                   MainActivity.unlockOrientation(activity);
            	   
               }
         }).execute();
	}
	
	/**
	 * Retry calls downloadData directly rather than downloadDataFromServer, so the checkboxes are
	 * not read again and the network and export checks are not repeated.
	 */
	protected void showSyncAgainDialog(String message){
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.alert_warning);
        builder.setTitle("Неуспех!");
        builder.setMessage(message);
	    builder.setPositiveButton("Опитай пак", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	DataDownloadActivity.this.downloadData();
               }
                
         });
	    
	    builder.setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                               
                }
         });                    
                    				       
            alert = builder.create();
             alert.show();
		
	}
	
	/**
	 * Returns true only when getActiveNetworkInfo gives a non-null network that reports itself
	 * connected.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  // Only checks that an active network is connected, not that the server is reachable.
		  if (ni == null || !ni.isConnected()) {
		   // There is no connected active network.
		   return false;
		  } else
		   return true;
	  }
	
	/**
	 * Only calls super, so configuration changes handled here leave the layout and
	 * state untouched.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}
	
	
	
	
	public void addToList(String s){
		getClassLoader();
	}
	
	
	
}
