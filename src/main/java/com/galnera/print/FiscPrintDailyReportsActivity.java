/*
 * Screen for choosing one of four daily report kinds to print, with buttons and title tinted by
 * the current theme colour. Each button handler plays a click animation, then asks a yes/no
 * question about zeroing the fiscal memory with the chosen report. Either answer opens
 * FiscalPrintActivity carrying the report type and the answer; dismissing the dialog without
 * answering opens nothing.
 */
package com.galnera.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnera.dbtables.PrinterSettings;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.ThemeUtils;

public class FiscPrintDailyReportsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fisc_print_daily_reports);
		
		RelativeLayout standardBtn = (RelativeLayout) findViewById(R.id.standardBtn);
		RelativeLayout itemsBtn = (RelativeLayout) findViewById(R.id.itemsBtn);
		RelativeLayout departmentBtn = (RelativeLayout) findViewById(R.id.departmentBtn);
		RelativeLayout itemsAndDepBtn = (RelativeLayout) findViewById(R.id.itemsDepBtn);
		// Color.parseColor throws IllegalArgumentException if the theme colour string is not in a
		// format it accepts, which would fail onCreate.
		standardBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		itemsBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		departmentBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		itemsAndDepBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		TextView title = (TextView) findViewById(R.id.daily_reps_title);
		title.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
	}
	
	/**
	 * Each handler differs only in the report constant it passes on, so a new report kind needs a
	 * handler and a matching PrinterSettings constant.
	 */
	public void onStandard(View v) {
		Animations.clickAnimation(v);
		askToNullify(PrinterSettings.FISC_Z_REPORT_STANDARD);
	}
	
	public void onItmes(View v) {
		Animations.clickAnimation(v);
		askToNullify(PrinterSettings.FISC_Z_REPORT_ITEMS);
	}
	
	public void onDepartment(View v) {
		Animations.clickAnimation(v);
		askToNullify(PrinterSettings.FISC_Z_REPORT_DEPARTMENTS);
	}
	
	public void onItemsAndDep(View v) {
		Animations.clickAnimation(v);
		askToNullify(PrinterSettings.FISC_Z_REPORT_ITEMS_DEPARTMENTS);
	}

	/**
	 * type is final so the anonymous listeners can capture it; both buttons lead to printing and
	 * differ only in the nullify flag.
	 */
	private void askToNullify(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Искате ли да нулирате фискалната памет с избрания отчет?");
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToPrintActivity(type, true);
			}
		});
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToPrintActivity(type, false);
			}
		});
		AlertDialog alert = builder.create();
        alert.show();
        
	}

	private void goToPrintActivity(final int type, boolean nullify) {
		
		// Fixed extras mark this as a non-sale print with zero sum and empty ID, PAYID and DOC;
		// only TYPE and NULL vary between launches.
		Intent intent = new Intent(FiscPrintDailyReportsActivity.this, FiscalPrintActivity.class);
		intent.putExtra("SUM", "0");
		intent.putExtra("ID", "");
		intent.putExtra("PAYID", "");
		intent.putExtra("DOC", "");
		intent.putExtra("NOTSALE", true);
		intent.putExtra("TYPE", type);
		intent.putExtra("PAYMENTONLY", false);
		intent.putExtra("NULL", nullify);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.printer_daily_reports, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

}
