/*
 * Screen for three sync actions: opening DataDownloadActivity, exporting a report through SyncOut,
 * and opening DataSettingsActivity. Download and upload first check for an active network,
 * otherwise showing messageNoInternet. Upload asks for confirmation, then attemptDataExport runs
 * the export on an AsyncTask with orientation locked and a progress dialog, and on failure offers
 * a retry that calls the same method again.
 */
package com.galnera.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

public class SynchronizationActivity extends Activity {
	
	
	/**
	 * Set in onCreate; onDestroy clears it only if it still points to this instance, so a newer
	 * instance is kept.
	 */
	static SynchronizationActivity activity;
	Context context;
	
    private AlertDialog alert;
    
    private SyncOut syncOut;
    
    /**
     * Static so onDestroy can dismiss a dialog from an export still running; onPostExecute checks
     * for null because onDestroy may clear it first.
     */
    protected static ProgressDialog dialog2;
    
    RelativeLayout load, upload, syncSettings;
    Button dummyBtn, dummyBtn2, dummyBtn3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applied before setContentView so the inflated views use the theme.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_synchronization);
		
		context = this;
		
		activity = this;
		
		load = (RelativeLayout) findViewById(R.id.load);
		upload = (RelativeLayout) findViewById(R.id.upload);
		syncSettings = (RelativeLayout) findViewById(R.id.syncSettings);
		
		dummyBtn = (Button) findViewById(R.id.dummyBtn);
		dummyBtn2 = (Button) findViewById(R.id.dummyBtn2);
		dummyBtn3 = (Button) findViewById(R.id.dummyBtn3);
		
		// All six views share the current theme's colour; Color.parseColor throws if that string
		// is not a valid colour.
		load.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		upload.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		syncSettings.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		
		dummyBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn2.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummyBtn3.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.synchronization, menu);
		return true;
	}
	
	public void onDownload(View v) {
		
		Animations.clickAnimation(v);
		
		if(isNetworkConnected()) {
			Intent intent = new Intent(this, DataDownloadActivity.class);
        	startActivity(intent);
		}
		else {
			messageNoInternet(this);
		}
		
	}
		
	public void onUpload(View v) {
		
		Animations.clickAnimation(v);
		
		if(isNetworkConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Искате ли да направите отчет?");
		    builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	// Closes the confirmation before the export starts, leaving only the progress
		        	// dialog visible.
		        	if(alert.isShowing()) {
	            		alert.dismiss();
	        		}
		        	
		        	attemptDataExport();
				
		        }
		    });
		
		    builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
	
		    alert = builder.create();
		    alert.show();
		}
		else {
			messageNoInternet(this);
		}
		
	}

	/**
	 * Each attempt builds a fresh SyncOut, so the message read in onPostExecute belongs to this
	 * run; orientation is unlocked only after the result dialog is shown.
	 */
	private void attemptDataExport() {
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				MainActivity.lockOrientation(SynchronizationActivity.this);
				
				syncOut = new SyncOut(context);
				dialog2 = ProgressDialog.show(context, "", "Отчитане. Моля, изчакайте...", true);
			}
			
	       @Override
	       protected Boolean doInBackground(Void... params) {
	        	
				// The boolean picks between the plain message dialog and the retry dialog.
				return syncOut.exportData();

	       }
	        
	       @Override
	       protected void onPostExecute(Boolean result) {

	    	   	if(dialog2 != null && dialog2.isShowing()) {
	    	   		dialog2.dismiss();
	    	   	}
	    	   	
	    	   	String message = syncOut.getInfoMessage();
	    	   	
	    	   	if(result) {
	    	   		DialogUT.noActionDialog(context, "", message, false);
	    	   	}
	    	   	else {
	    	   		showDoAgainAlertDialog(context, "Неуспех!", message, true);
	    	   	}
	    	   	
	    	   	MainActivity.unlockOrientation(SynchronizationActivity.this);
	       }
	        
		}.execute();
	}
	
	public void syncSettings(View v) {
		
		Animations.clickAnimation(v);
		
		Intent intent = new Intent(this, DataSettingsActivity.class);
    	startActivity(intent);
	}
	

	/**
	 * A null from getActiveNetworkInfo means no active network and counts as disconnected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			 return false;
		} else
			 return true;
	}
	
	/**
	 * Retry starts a new task through attemptDataExport; cancel only closes the dialog. The
	 * warning icon appears only with a title.
	 */
	private void showDoAgainAlertDialog(Context context, String title, String message, boolean status) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(title != null) {
			builder.setIcon(R.drawable.alert_warning);
			builder.setTitle(title);
		}
		if(message!=null) {
			builder.setMessage(message);
		}
		
		builder.setPositiveButton("Опитай пак", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int whichButton) {
                   
            	attemptDataExport();
            }
			
        });
        
        builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           }
        });
        
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
/**
 * Static so other screens can show the same alert with their own context.
 */
public static void messageNoInternet(Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("Не сте свързани към интернет!");
		builder.setIcon(R.drawable.alert_warning);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int whichButton) {
            }
			
        });
        
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Dismissing here keeps the progress dialog from outliving this activity.
	 */
	@Override
	protected void onDestroy() {
		if(dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
		}
		dialog2 = null;
		if(activity == this) {
			activity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public static SynchronizationActivity getInstance() {
		if(activity == null) {
			activity = new SynchronizationActivity();
			activity.startActivity(new Intent(activity, activity.getClass()));
		}
		return activity;
	}
	
}
