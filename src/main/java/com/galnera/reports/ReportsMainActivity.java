/*
 * Hub screen for reports: each themed button animates and then opens a report activity, some of
 * them only after a date has been picked. Day, item and single-day payment reports use three date
 * picker dialogs keyed by the *_DIALOG_ID constants. They all read and write the shared
 * pYear/pMonth/pDay fields, so each picker opens on the last date chosen. A chosen date goes into
 * the next activity's extras as day.month.year text. The fired flag must be reset before a picker
 * is shown, so that only the first date callback starts an activity.
 */
package com.galnera.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

import java.util.Calendar;

public class ReportsMainActivity extends Activity {

	RelativeLayout paidForBtn, client_repBtn, item_repBtn, day_repBtn, inventoryBtn, promosBtn;
	private int pYear;
    private int pMonth;
    private int pDay;
    /**
     * Keys passed to showDialog, onCreateDialog and removeDialog; each one selects which listener
     * its picker gets.
     */
    static final int DAYSALEDATE_DIALOG_ID = 0;
    static final int ITEMSALEDATE_DIALOG_ID = 1;
    static final int PAYMENT_TRANS_DIALOG_ID = 2;
    /**
     * Set to the newest instance in onCreate and returned by getInstance.
     */
    static ReportsMainActivity reportAc;
    // Guards against the date picker delivering the same selection twice.
    private boolean fired = false;
    
    public void resetFired(){
    	fired = false;
    }
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_reports);
		reportAc = this;
		// The pickers start on the current day until a date is chosen.
		final Calendar c = Calendar.getInstance();
		pYear = c.get(Calendar.YEAR);
        pMonth = c.get(Calendar.MONTH);
        pDay = c.get(Calendar.DAY_OF_MONTH);
		paidForBtn = (RelativeLayout) findViewById(R.id.paidForBtn);
		client_repBtn = (RelativeLayout) findViewById(R.id.client_repBtn);
		item_repBtn = (RelativeLayout) findViewById(R.id.item_repBtn);
		inventoryBtn = (RelativeLayout) findViewById(R.id.inventoryBtn);
		promosBtn = (RelativeLayout) findViewById(R.id.promosBtn);
		day_repBtn = (RelativeLayout) findViewById(R.id.day_repBtn);
		paidForBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		client_repBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		item_repBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		inventoryBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		promosBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		day_repBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	@Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   //i get the id of the item selected ant check for the settings button
	      int id = item.getItemId();
	      switch (id) {
	         case R.id.action_settings:
	        	//If the button is pressed then open the settings activity.
	     		Intent intent1 = new Intent(ReportsMainActivity.this, SettingsActivity.class);
	     		startActivity(intent1);
	     		break;
	         default:
	             break;
	      }
	      return true;
	   }
	
	public void clientReportActivity(View view) {
		Animations.clickAnimation(view);
		Intent intent = new Intent(this, PaymentReportByClientActivity.class);
		startActivity(intent);
	}
	
	public void itemReportActivity(View view) {
		Animations.clickAnimation(view);
		// Cleared before the picker opens, so the next date set starts the item report once.
		resetFired();
		showDialog(ITEMSALEDATE_DIALOG_ID);
	}
	
	private void goToItemReport(String saleDate){
		Intent intent = new Intent(this, SaleReportByItemActivity.class);
		intent.putExtra("salesDate", saleDate);
		startActivity(intent);
	}
	
	public void dayReportActivity(View view) {
		Animations.clickAnimation(view);
		resetFired();
		showDialog(DAYSALEDATE_DIALOG_ID);
	}
	
	private void goToDayReport(String saleDate){
		Intent intent = new Intent(this, SaleReportByDayActivity.class);
		intent.putExtra("salesDate", saleDate);
		startActivity(intent);
	}
	
	private void goToInventoryReport(){
		Intent intent = new Intent(this, ReportInventoryActivity.class);
		startActivity(intent);
	}
	
	public void inventoryReportActivity(View view) {
		Animations.clickAnimation(view);
		goToInventoryReport();
	}
	
	public void paidForReportActivity(View view) {
		Animations.clickAnimation(view);
		// The choices are matched by their label text in the click listener below, so renaming a
		// label means changing both places.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_singlechoice);
		adapter.add("Всички");
		adapter.add("За ден");
		adapter.add("За период");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Изберете сортиране:");
		// The listener does nothing; pressing the button only closes the dialog.
		builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {

			

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				String typeStr = adapter.getItem(which);
				if(typeStr.equals("Всички")){
					// Empty start and end strings are passed for the unfiltered list.
					goToPaidForReportActivity("","");
				}
				else if(typeStr.equals("За ден")){
					// The payment picker's listener passes the chosen day as the start and an
					// empty end.
					resetFired();
					showDialog(PAYMENT_TRANS_DIALOG_ID);
				}
				else if(typeStr.equals("За период")){
					// A period is chosen on a separate screen rather than in a dialog here.
					goToPeriodSelectionActivity();
				}
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * Start and end go in as the "start" and "end" extras; callers pass "" for a bound they don't
	 * set.
	 */
	private void goToPaidForReportActivity(String startDate,String endDate){
		Intent intent = new Intent(this, PaidForReportActivity.class);
		intent.putExtra("start", startDate);
		intent.putExtra("end", endDate);
		startActivity(intent);
	}
	
	private void goToPeriodSelectionActivity(){
		Intent intent = new Intent(this, PaidForReportPeriodSelectionActivity.class);
		startActivity(intent);
		
	}
	public void promoReportActivity(View view) {
		Animations.clickAnimation(view);
		Intent intent = new Intent(this, PromoReportActivity.class);
		startActivity(intent);
	}
	@SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made here are cached by showDialog and read pYear/pMonth/pDay only when created.
        // Returns null for an unknown id.
        switch (id) {
        case DAYSALEDATE_DIALOG_ID:
            return new DatePickerDialog(this, dDateSetListener, pYear, pMonth, pDay);
        case ITEMSALEDATE_DIALOG_ID:
            return new DatePickerDialog(this, iDateSetListener, pYear, pMonth, pDay);
        case PAYMENT_TRANS_DIALOG_ID:
            return new DatePickerDialog(this, pDateSetListener, pYear, pMonth, pDay);
        }
        return null;
    }
	@Override
	protected void onResume() {
		// Dropping the cached pickers makes the next showDialog rebuild them from the latest
		// chosen date; onPause does the same before the activity goes to the background.
		removeDialog(ITEMSALEDATE_DIALOG_ID);
		removeDialog(DAYSALEDATE_DIALOG_ID);
		removeDialog(PAYMENT_TRANS_DIALOG_ID);
		super.onResume();
	}
	@Override
	protected void onPause() {
		removeDialog(ITEMSALEDATE_DIALOG_ID);
		removeDialog(DAYSALEDATE_DIALOG_ID);
		removeDialog(PAYMENT_TRANS_DIALOG_ID);
		super.onPause();
	}
	private DatePickerDialog.OnDateSetListener pDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) {
	        // DatePicker months are zero-based, so +1 is added: day 5 with monthOfYear 2 gives
	        // "5.3." and then the year.
	        StringBuilder sb = new StringBuilder();
	        pYear = year;
	        pMonth = monthOfYear;
	        pDay = dayOfMonth;
	        sb.append(pDay).append(".");
	        sb.append(pMonth+1).append(".");
	        sb.append(pYear);
	        // A second callback for the same pick is only logged, so one selection opens one
	        // report.
	        if (fired) {
                Log.i("DatePicker","Double fire occured.");
            }
            else {
                fired = true;
                goToPaidForReportActivity(sb.toString(),"");
            }
	    }
	};
	private DatePickerDialog.OnDateSetListener dDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) {
	        pYear = year;
	        pMonth = monthOfYear;
	        pDay = dayOfMonth;
	        // Same day.month.year text as the payment listener, with the month shifted from
	        // zero-based.
	        String saleDate=String.valueOf(new StringBuilder().append(String.valueOf(pDay)).append(".").append(String.valueOf(pMonth+1)).append(".").append(String.valueOf(pYear)));
	        if (fired) {
                Log.i("DatePicker","Double fire occured.");
            }
            else {
                fired = true;
                goToDayReport(saleDate);
            }
	    }
	};
	/**
	 * Works like dDateSetListener but opens the item report; all three listeners share the one
	 * fired flag.
	 */
	private DatePickerDialog.OnDateSetListener iDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year,
	                          int monthOfYear, int dayOfMonth) {
	        pYear = year;
	        pMonth = monthOfYear;
	        pDay = dayOfMonth;
	        String saleDate=String.valueOf(new StringBuilder().append(String.valueOf(pDay)).append(".").append(String.valueOf(pMonth+1)).append(".").append(String.valueOf(pYear)));
	        if (fired) {
                Log.i("DatePicker","Double fire occured.");
            }
            else {
                fired = true;
                goToItemReport(saleDate);
            }
	    }
	};
	@Override
	protected void onDestroy() {
		if (reportAc == this) {
			reportAc = null;
		}
		super.onDestroy();
	}
	public static ReportsMainActivity getInstance(){
		return reportAc;
	}
	   @Override
	   public void onBackPressed() {
	      // Closes only this screen.
	      finish();
	   }
}
