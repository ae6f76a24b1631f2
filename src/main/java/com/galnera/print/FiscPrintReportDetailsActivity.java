/*
 * Collects the range for a fiscal report and passes it to FiscalPrintActivity as one DATA string.
 * The isDate extra selects one of two modes. In date mode the spinner sets periodType to specific
 * dates, a month or a year. In number mode the range is made of fiscal reference numbers read
 * through SalesDataTableDataSource. Tapping the start or end text view records the side in isStart
 * and calls openDialog, which picks a date picker, a list or a free number entry; onContinue then
 * builds the string from whatever the text views show.
 */
package com.galnera.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbtables.PrinterSettings;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FiscPrintReportDetailsActivity extends Activity 
{
	private static final String TAG = "PFL";
	private static final boolean DEBUG = true;
	private Context context;
	/**
	 * isStart is set by the click listener just before a dialog opens, and the dialogs read it to
	 * know which side to write. hasNums is true only when at least one fiscal number was loaded.
	 * fired tracks repeated onDateSet calls, and onlyTax holds the answer from the tax-rate
	 * question.
	 */
	private boolean isDate, isStart, hasNums, fired, onlyTax;
	private TextView start, end;
	/**
	 * sMonth is 0-based while specific dates are chosen, as Calendar gives it, but holds a 1-based
	 * month in monthly mode. sYear is a four-digit year for dates and a two-digit year for month
	 * or year reports. startNum and endNum bound the fiscal number choices.
	 */
	private int type, sDay, sMonth, sYear, eDay, eMonth, eYear, periodType, endNum, startNum;
	private EditText input;
	/**
	 * checkDate is today's date fixed when the screen opens and is the latest allowed end date.
	 * stDate and endDate bound each other in the date listeners.
	 */
	private Date checkDate, stDate, endDate;
	private List<Integer> numbers;
	private Spinner reportTypeSpinner;
	private static final int START_DATE_DIALOG_ID = 0;
	private static final int END_DATE_DIALOG_ID = 1;
	private static final int SPECIFIC_DATES = 0;
	private static final int MONTHLY = 1;
	private static final int YEARLY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fisc_print_reports_details);
		context = this;
		extractExtrasFromIntent();
		reportTypeSpinner = (Spinner)findViewById(R.id.report_type_spinner);
		start = (TextView)findViewById(R.id.startValue);
		end = (TextView)findViewById(R.id.endValue);
		Button continueBtn = (Button)findViewById(R.id.continueBtn);
		Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
		Button dummy1 = (Button)findViewById(R.id.dummyBtn);
		Button dummy2 = (Button)findViewById(R.id.dummyBtn1);
		
		reportTypeSpinner.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		start.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		end.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		continueBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		cancelBtn.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummy1.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		dummy2.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		
		// In date mode both fields start at today. In number mode both show the highest fiscal
		// number, or endNum's default of 0 when the table has none.
		if(isDate)
		{
			// setupCalendar must run before initSpinner, because the spinner's selection callback
			// calls updateReportType, which reads stDate.
			setupCalendar();
			initSpinner();
			
			String date = DateUT.formatDate(sDay, sMonth + 1, sYear);
			start.setText(date);
			end.setText(date);
		}
		else
		{
			reportTypeSpinner.setVisibility(View.GONE);
			
			loadFiscalNumbers();
			start.setText(StringUT.addLeadingZeros(endNum, 4));
			end.setText(StringUT.addLeadingZeros(endNum, 4));
		}
		setListenerOnTextView(start, true);
		setListenerOnTextView(end, false);
	}

	private void initSpinner()
	{
	    String[] dropdown = getResources().getStringArray(R.array.fisc_print_report_date_type);
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sale_type_spinner, dropdown) 
	    { 
	    	@Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    	{ 
	            View v = super.getDropDownView(position, convertView, parent); 
	            v.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));  
	            return v; 
	        } 
	    };
	    adapter.setDropDownViewResource(R.layout.sale_type_spinner_item);
	    reportTypeSpinner.setAdapter(adapter);
	    
	    reportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
	    	// Also runs for the spinner's initial selection, so the text views are reset to match
	    	// whichever period type is showing.
	    	public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) 
	    	{
	    		updateReportType();
	    	}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
	    });

	}
	
	protected void updateReportType() 
	{
		// Items are matched by their text, so the strings here must equal the entries in the
		// fisc_print_report_date_type array. Any other item counts as specific dates.
		String choice = reportTypeSpinner.getSelectedItem().toString();
		if(choice.equals("Месечен"))
		{
			periodType = MONTHLY;
			
			sMonth = getMonth();
			sYear = getYear();
			
			// Monthly layout puts the two-digit year in start and the month in end;
			// getDataForPrint later writes end before start. In March 2024 that is start "24" and
			// end "03".
			start.setText(StringUT.addLeadingZeros(sYear, 2));
			end.setVisibility(View.VISIBLE);
			end.setClickable(true);
			end.setText(StringUT.addLeadingZeros(sMonth, 2));
		}
		else if(choice.equals("Годишен"))
		{
			periodType = YEARLY;
			
			sYear = getYear();
			
			// A yearly report needs only the year, so end is hidden and cannot be tapped.
			start.setText(StringUT.addLeadingZeros(sYear, 2));
			end.setVisibility(View.INVISIBLE);
			end.setClickable(false);
		}
		else
		{
			periodType = SPECIFIC_DATES;
			
			// Switching back to specific dates resets the range to the start date on both sides.
			// Without this, sMonth and sYear would keep the 1-based month and two-digit year left
			// by the other modes.
			Calendar c = Calendar.getInstance();
			c.setTime(stDate);
			sDay = c.get(Calendar.DAY_OF_MONTH);
			sMonth = c.get(Calendar.MONTH);
			sYear = c.get(Calendar.YEAR);
			endDate = stDate;
			String date = DateUT.formatDate(sDay, sMonth + 1, sYear);
			
			start.setText(date);
			end.setText(date);
			
			end.setVisibility(View.VISIBLE);
			end.setClickable(true);
		}
	}

	private void extractExtrasFromIntent() 
	{
	    // Both extras must be present, since a missing one unboxes null and throws.
	    Bundle extras = getIntent().getExtras();
	    isDate = (Boolean) extras.getSerializable("isDate");
	    type = (Integer) extras.getSerializable("type");
	}
	
	private void setupCalendar()
	{
		Calendar c = Calendar.getInstance();
		sDay = eDay = c.get(Calendar.DAY_OF_MONTH);
        sMonth = eMonth = c.get(Calendar.MONTH);
        sYear = eYear = c.get(Calendar.YEAR);
        
		// All three dates go through the same format and parse, so they compare equal to dates
		// built in the same way by the picker listeners.
		checkDate = DateUT.convertToDate(DateUT.formatDate(sDay, sMonth + 1, sYear));
		stDate = DateUT.convertToDate(DateUT.formatDate(sDay, sMonth + 1, sYear));
		endDate = DateUT.convertToDate(DateUT.formatDate(eDay, eMonth + 1, eYear));
	}
	
	private void loadFiscalNumbers() 
	{
		SalesDataTableDataSource datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSDT.open();
		
		numbers = datasourceSDT.getAllFiscalReferenceNumbers();
		// With an empty result, startNum and endNum stay 0 and hasNums stays false, so taps later
		// open free number entry instead of a list.
		if(numbers.size() > 0)
		{
			hasNums = true;
			startNum = Collections.min(numbers);
			endNum = Collections.max(numbers);
		}
		
		datasourceSDT.close();
	}
	
	private void setListenerOnTextView(TextView view, final boolean isStartVal)
	{
		view.setOnClickListener(new View.OnClickListener()
		{
			// Copied per listener because the start and end views share the isStart field, which
			// is overwritten on each tap.
			private boolean prIsStart = isStartVal;
			
			@Override
			public void onClick(View v) 
			{
				Animations.clickAnimation(v);
				
				isStart = prIsStart;
				openDialog();
			}	
		});
	}
	
	public void onCancel(View v)
	{
		Animations.clickAnimation(v);
		onBackPressed();
	}
	
	public void onContinue(View v)
	{
		Animations.clickAnimation(v);

		// report types 40 and 30 ask whether to print only the tax rates
		if(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE || type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM)
		{
			showOnlyTaxDialog();
		}
		else
		{
			// Other report types need no extra question and go straight to printing.
			goToPrintActivity();
		}
	}
	
	private void showOnlyTaxDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Принтиране само на данъчни ставки с натрупани суми по тях?");
		
		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				onlyTax = true;
				goToPrintActivity();
			}
		});
		
		builder.setNegativeButton("\u041de", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				onlyTax = false;
				goToPrintActivity();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * The extras besides TYPE and DATA mark this as a report rather than a sale, with no amount,
	 * ids or document.
	 */
	private void goToPrintActivity() 
	{
		Intent intent = new Intent(this, FiscalPrintActivity.class);
		intent.putExtra("SUM", "0");
		intent.putExtra("ID", "");
		intent.putExtra("PAYID", "");
		intent.putExtra("DOC", "");
		intent.putExtra("NOTSALE", true);
		intent.putExtra("TYPE", type);
		intent.putExtra("NULL", false);
		intent.putExtra("PAYMENTONLY", false);
		
		intent.putExtra("DATA", getDataForPrint());
		
		startActivity(intent);
		// Finishing means the back button from the print screen does not come back to this form.
		finish();
	}
	
	/**
	 * Output by mode: yearly gives "24"; monthly gives month then year, "0324"; specific dates
	 * give "DDMMYY,DDMMYY", e.g. "050324,120324"; numbers give "start,end", e.g. "0001,0042".
	 * Report types 40 and 30 get a leading "#".
	 */
	private String getDataForPrint()
	{
		StringBuilder sb = new StringBuilder();
		
		if(type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE || type == PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM)
		{
			sb.append("#");
			if(onlyTax)
			{
				sb.append("");
			}
		}
		
		// periodType 2 and 1 are the YEARLY and MONTHLY values. periodType stays 0 (specific
		// dates) until the spinner sets it.
		if(isDate)
		{
			if(periodType == 2)
			{
				sb.append(start.getText().toString());
			}
			else  if(periodType == 1)
			{
				sb.append(end.getText().toString());
				sb.append(start.getText().toString());
			}
			else
			{
				sb.append(transDateForFisc(start.getText().toString()));
				sb.append(",");
				sb.append(transDateForFisc(end.getText().toString()));
			}
		}
		else
		{
			sb.append(start.getText().toString());
			sb.append(",");
			sb.append(end.getText().toString());
		}
		
		return sb.toString();
	}
	
	private String transDateForFisc(String string) 
	{
		// Expects day, month and year separated by dots, with at least four characters in the
		// year. For example, "05.03.2024" gives "05", "03" and "24", joined as "050324".
		String[] parts = string.split("\\.");
		
		return (StringUT.addLeadingZeros(Integer.parseInt(parts[0]), 2) + 
				StringUT.addLeadingZeros(Integer.parseInt(parts[1]), 2) + 
				StringUT.addLeadingZeros(Integer.parseInt(parts[2].substring(2, 4)), 2));
	}

	protected void openDialog() 
	{
		if(isDate)
		{
			if(isStart)
			{
				// Specific dates use the managed date picker; month and year modes use a list
				// instead. The start side chooses the year and the end side the month.
				if(periodType == 0)
				{
					// Clears the repeated-call flag so the next onDateSet counts as the first for
					// this showing of the picker.
					resetFired();
					showDialog(START_DATE_DIALOG_ID);
				}
				else
				{
					showDateInputDialog(false);
				}
			}
			else
			{
				if(periodType == 0)
				{
					resetFired();
					showDialog(END_DATE_DIALOG_ID);
				}
				else
				{
					showDateInputDialog(true);
				}
			}
		}
		else
		{
			// The list is offered only when numbers were loaded; otherwise the user types a
			// number.
			if(hasNums)
			{
				showIdSelectionDialog();
			}
			else
			{
				showInputDialog();
			}
		}
		
	}
	
	private void resetFired() 
	{
		fired = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Activity creates a managed dialog only on the first showDialog for each id and reuses it
		// afterwards, so these field values set only the initial date. Other ids return null.
		DatePickerDialog dialog = null;
		switch(id)
		{
			case START_DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, sDateSetListener, sYear, sMonth, sDay);
				break;
			case END_DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, eDateSetListener, eYear, eMonth, eDay);
				break;
		}
		
		return dialog;
	}
	
	
	protected void showIdSelectionDialog() 
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		// Only numbers within the current startNum to endNum range are listed, so each pick
		// narrows later lists. With numbers 1 to 42, choosing start 10 leaves 10 to 42 for the end
		// list. Order follows the list from the data source.
		for(int num : numbers)
		{
			if(num >= startNum && num <= endNum)
			{
				adapter.add(StringUT.addLeadingZeros(num, 4));
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(isStart)
		{
			builder.setTitle("От номер:");
		}
		else
		{
			builder.setTitle("До номер:");
		}

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {	
		    	// The entries are zero-padded decimal text, so parsing restores the number: "0010"
		    	// gives 10.
		    	int num = Integer.parseInt(adapter.getItem(which));
		    	
		    	if(isStart)
				{
					startNum = num;
					start.setText(StringUT.addLeadingZeros(startNum, 4));
					
					if(DEBUG)
					{
						Log.i(TAG, "Start Value is: " + start.getText().toString());
					}
				}
				else
				{
					endNum = num;
					end.setText(StringUT.addLeadingZeros(endNum, 4));
					
					if(DEBUG)
					{
						Log.i(TAG, "End Value is: " + end.getText().toString());
					}
				}
		    }
		});

		builder.create().show();
	}

	private void showInputDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if(isStart)
		{
			builder.setTitle("От номер:");
		}
		else
		{
			builder.setTitle("До номер:");
		}

		// A new EditText is made each time, and the Ok handler reads this field, which points at
		// the latest one.
		input = new EditText(context);
		DialogUT.setNumberEditTextInputType(true, input);
		DialogUT.showSoftKeyboard(context, input);
		builder.setView(input);

		builder.setPositiveButton("Ок", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// An empty or unparsable entry is ignored; the keyboard is set to numbers
				// only.
				int num;
				try
				{
					num = Integer.parseInt(input.getText().toString());
				}
				catch(NumberFormatException e)
				{
					return;
				}
				
				if(isStart)
				{
					startNum = num;
					start.setText(StringUT.addLeadingZeros(startNum, 4));
					
					if(DEBUG)
					{
						Log.i(TAG, "Start Value is: " + start.getText().toString());
					}
				}
				else
				{
					endNum = num;
					end.setText(StringUT.addLeadingZeros(endNum, 4));
					
					if(DEBUG)
					{
						Log.i(TAG, "End Value is: " + end.getText().toString());
					}
				}
			}
		});
		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Hides the soft keyboard that was opened for the entry when the user cancels.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		builder.create().show();
	}
	
	private void showDateInputDialog(boolean isMonth) 
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if(isMonth)
		{
			builder.setTitle("Изберете Месец:");
			// Months run newest first. In the current year the list stops at the current month; in
			// March that is 03, 02 and 01. In any other year all twelve are listed.
			int current = 12;
			if(sYear == getYear())
			{
				current = getMonth();
			}
			
			for(int mon = current; mon >= 1; mon--)
			{
				adapter.add(StringUT.addLeadingZeros(mon, 2));
			}
		}
		else
		{
			builder.setTitle("Изберете Година:");
			int current = getYear();
			
			// Two-digit years run from the current one down to 14. In 2024 that is 24 through 14.
			for(int yr = current; yr >= 14; yr--)
			{
				adapter.add(StringUT.addLeadingZeros(yr, 2));
			}
		}
		
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	int choice = Integer.parseInt(adapter.getItem(which));
		    	
		    	if(isMonth)
		    	{//click sets end
		    		// sMonth now holds a 1-based month, which matches what getMonth gives.
		    		sMonth = choice;
		    		end.setText(StringUT.addLeadingZeros(sMonth, 2));
		    	}
		    	else
		    	{
		    		sYear = choice;
		    		start.setText(StringUT.addLeadingZeros(sYear, 2));
		    	}
		    }
		});

		builder.create().show();
	}
	
	private int getMonth()
	{
		Calendar c = Calendar.getInstance();
		int m = c.get(Calendar.MONTH);
		
		return m + 1;
	}
	
	private int getYear()
	{
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		
		// Takes the last two digits of the four-digit year: 2024 gives "24", which becomes 24.
		String yr = String.valueOf(y).substring(2, 4);
		return Integer.parseInt(yr);
	}
	
	private DatePickerDialog.OnDateSetListener sDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			Date date = DateUT.convertToDate(DateUT.formatDate(dayOfMonth, monthOfYear + 1, year));
			// The start is accepted only if it is not after the current end date. A rejected pick
			// leaves every field and the text as they were and shows a warning.
			if(date.compareTo(endDate) <= 0)
			{
				stDate = date;
				sDay = dayOfMonth;
				sMonth = monthOfYear;
				sYear = year;
				
				String selected = DateUT.formatDate(sDay, sMonth + 1, sYear);
				start.setText(selected);
				if(DEBUG)
				{
					Log.i(TAG, "Start Value is: " + selected);
				}
			}
			else
			{
				DialogUT.noActionDialog(context, "Внимание!", "Начлната дата не може да бъде по-голяма от крайната!", true);
			}
			
			// The flag is only logged. It notes when onDateSet runs more than once for one showing
			// of the picker.
			if(fired)
			{
				Log.i("DatePicker","Double fire occured.");
			}
			else
			{
				fired = true;
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener eDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
	    
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	    {
			Date date = DateUT.convertToDate(DateUT.formatDate(dayOfMonth, monthOfYear + 1, year));
			// The end must fall between the start date and checkDate, both inclusive. A failure on
			// either check shows its own warning and changes nothing.
			if(date.compareTo(checkDate) <= 0)
	    	{
				if(date.compareTo(stDate) >= 0)
				{
					endDate = date;
					eDay = dayOfMonth;
			    	eMonth = monthOfYear;
			    	eYear = year;
			    	
					String selected = DateUT.formatDate(eDay, eMonth + 1, eYear);
					
					end.setText(selected);
					if(DEBUG)
					{
						Log.i(TAG, "End Value is: " + selected);
					}
				}
				else
				{
					DialogUT.noActionDialog(context, "Внимание!", "Крайната дата не може да бъде по-малка от днешната!", true);
				}
	    	}
	    	else
	    	{
	    		DialogUT.noActionDialog(context, "Внимание!", "Крайната дата не може да бъде по-голяма от днешната!", true);
	    	}
	    	
			if(fired)
			{
				Log.i("DatePicker","Double fire occured.");
			}
			else
			{
				fired = true;
			}
			
	    }
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.fisc_print_report_details, menu);
		return true;
	}

}
