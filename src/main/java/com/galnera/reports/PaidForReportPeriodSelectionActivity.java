/*
 * Lets the user pick a start date and an end date, both defaulting to today, and hands them as
 * strings to PaidForReportActivity. Tapping either value view records which one was tapped in
 * isStart, then opens the matching DatePickerDialog through the managed-dialog calls. Each
 * listener checks the picked date against the other bound and against today before storing it. The
 * int fields seed the pickers, the Date fields are the comparison bounds, and the String fields
 * are what is shown and sent on.
 */
package com.galnera.reports;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Date;

public class PaidForReportPeriodSelectionActivity extends Activity {

	private Context context;
	private TextView start;
	private TextView end;

	/**
	 * Lower bound for end-date picks, updated when a start date is accepted.
	 */
	private Date stDate;
	/**
	 * Today's date, captured once in setupCalendar and used as the upper bound for the end date.
	 */
	private Date checkDate;
	/**
	 * The bound that start-date picks are compared against.
	 */
	private Date eDate;

	private String startDate;
	private String endDate;

	private int sDay;
	private int sMonth;
	private int sYear;

	private int eDay;
	private int eMonth;
	private int eYear;

	private static final int START_DATE_DIALOG_ID = 0;
	private static final int END_DATE_DIALOG_ID = 1;

	/**
	 * Makes each dialog opening accept at most one onDateSet callback. openDialog clears it and
	 * every callback sets it.
	 */
	private boolean fired;
	private boolean isStart;

	// Logger
	private static final String TAG = "PFL";
	private static final boolean DEBUG = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paid_for_report_period_selection);
		this.context = this;
		start = (TextView) findViewById(R.id.startValue);
		end = (TextView) findViewById(R.id.endValue);
		TextView startLbl = (TextView) findViewById(R.id.startLbl);
		TextView endLbl = (TextView) findViewById(R.id.endLbl);
		Button continueBtn = (Button) findViewById(R.id.continueBtn);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		Button dummy1 = (Button) findViewById(R.id.dummyBtn);
		Button dummy2 = (Button) findViewById(R.id.dummyBtn1);
		start.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		end.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		startLbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		endLbl.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		startLbl.setVisibility(View.VISIBLE);
		endLbl.setVisibility(View.VISIBLE);
		continueBtn.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		cancelBtn.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		dummy1.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));
		dummy2.setBackgroundColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));

		// Must run before the setText calls, because it fills startDate and endDate.
		setupCalendar();
		start.setText(startDate);
		end.setText(endDate);
		setListenerOnTextView(start, true);
		setListenerOnTextView(end, false);

	}

	/**
	 * Calendar months are zero-based, so March is stored as 2 and formatted as 3. The Date bounds
	 * are built by formatting and then converting, the same way the listeners build picked dates,
	 * so compareTo works on like values.
	 */
	private void setupCalendar() {

		/* set the current date, do not make any changes here */

		final Calendar c = Calendar.getInstance();

		sDay = c.get(Calendar.DAY_OF_MONTH);
		eDay = c.get(Calendar.DAY_OF_MONTH);
		sMonth = c.get(Calendar.MONTH);
		eMonth = c.get(Calendar.MONTH);
		sYear = c.get(Calendar.YEAR);
		eYear = c.get(Calendar.YEAR);

		startDate = (DateUT.formatDate(sDay, (sMonth + 1), sYear));
		endDate = (DateUT.formatDate(sDay, (sMonth + 1), sYear));
		checkDate = DateUT.convertToDate(startDate);
		stDate= DateUT.convertToDate(startDate);
		eDate = DateUT.convertToDate(endDate);

	}

	private void setListenerOnTextView(TextView view, boolean isStartVal) {
		// Copied into a final local so the anonymous listener can read it; isStart is then set
		// from it before openDialog.
		final boolean prIsStart = isStartVal;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				isStart = prIsStart;
				openDialog();
			}
		});
	}

	/**
	 * showDialog creates each dialog once per id through onCreateDialog and then reuses it. So the
	 * picker's initial date comes from the s/e fields at the first opening.
	 */
	protected void openDialog() {
		resetFired();
		if (isStart) {
			showDialog(START_DATE_DIALOG_ID);
		} else {
			showDialog(END_DATE_DIALOG_ID);
		}
	}

	private void resetFired() {
		fired = false;
	}

	private DatePickerDialog.OnDateSetListener sDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (fired) {
				if (DEBUG)
					Log.i("DatePicker", "Double fire occured.");
			} else {

				// The picker's month is zero-based, hence the +1 before formatting.
				Date date = DateUT.convertToDate(DateUT.formatDate(dayOfMonth,
						(monthOfYear + 1), year));

				// Equal dates are accepted, so a one-day range works. A later date shows a warning
				// and leaves every start field unchanged.
				if (date.compareTo(eDate) <= 0) {
					stDate = date;
					sDay = dayOfMonth;
					sMonth = monthOfYear;
					sYear = year;
					startDate = (DateUT.formatDate(sDay, (sMonth + 1), sYear));
					start.setText(startDate);
					if (DEBUG)
						Log.i(TAG, "Start Value is: " + startDate);
				} else {
					DialogUT.noActionDialog(
							context,
							"Внимание!",
							"Начлната дата не може да бъде по-голяма от крайната!",
							true);
				}
			}
			// Set whether or not the pick was accepted, so any further callback before the next
			// opening is only logged.
			fired = true;
		}
	};
	private DatePickerDialog.OnDateSetListener eDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (fired) {
				if (DEBUG)
					Log.i("DatePicker", "Double fire occured.");

			} else {
				Date date = DateUT.convertToDate(DateUT.formatDate(dayOfMonth,
						(monthOfYear + 1), year));

				if (date.compareTo(checkDate) <= 0) { // End date must not be
														// after today
					if (date.compareTo(stDate) >= 0){
						eDate = date;
						eDay = dayOfMonth;
						eMonth = monthOfYear;
						eYear = year;
						endDate = (DateUT.formatDate(eDay, (eMonth + 1), eYear));
						end.setText(endDate);
						if (DEBUG)
							Log.i(TAG, "End Value is: " + endDate);
					} else {
						DialogUT.noActionDialog(
								context,
								"Внимание!",
								"Крайната дата не може да бъде по-малка от началната!",
								true);
					}
				} else {
					DialogUT.noActionDialog(context, "Внимание!",
							"Крайната дата не може да бъде по-голяма от днешната!", true);
				}
			}
			fired = true;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through and returns null.
		DatePickerDialog dialog = null;
		switch (id) {
		case START_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, sDateSetListener, sYear,
					sMonth, sDay);
			break;
		case END_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, eDateSetListener, eYear,
					eMonth, eDay);
			break;
		}
		return dialog;
	}

	public void onCancel(View v) {
		Animations.clickAnimation(v);
		onBackPressed();
	}

	/**
	 * Sends the formatted strings as the "start" and "end" extras. Finishing here means Back from
	 * the report does not return to this screen.
	 */
	public void onContinue(View v) {
		Animations.clickAnimation(v);
		Intent intent = new Intent(this, PaidForReportActivity.class);
		intent.putExtra("start", startDate);
		intent.putExtra("end", endDate);
		startActivity(intent);
		this.finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.paid_for_report_period_selection,
				menu);
		return true;
	}
}
