/*
 * Lets the user pick the earlier sale that a return document refers to, and hands its sales id
 * back to the caller as the "SalesId" result extra. The current sale arrives as the "Sale" extra.
 * Each onResume reloads, on a background task, the sales matching that customer number and sales
 * id, and shows them with check boxes through SaleLinkChoiceAdapter. The finish button returns the
 * single checked sale. The menu's add action, or an empty list, leads to a dialog for typing a
 * 10-digit sales id, which is confirmed before it is returned.
 */
package com.galnera.sales;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.reports.SaleReportByDayViewDetailsActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which displays a simple list of items to be chosen
 * as related sale on a given return document
 * 
 */
public class SaleLinkChoiceActivity extends ListActivity {

	/**
	 * Sales id of the last row opened for details; it is only used for the toast shown in
	 * onResume.
	 */
	private String salesId;
	private Context context;
	private SalesTableDataSource datasourceST;
	private List<SalesTable> values;
	private SaleLinkChoiceAdapter adapter;
	private ImageButton finishBtn;
	/**
	 * Set as a side effect of singleLineIsChecked when more than one row is checked, and read
	 * right after that call.
	 */
	private boolean multiCh;
	private ListView list;
	private SalesTable sale;
	/**
	 * Position of the last tapped row, passed to updateList when the list is reloaded.
	 */
	private int cursorPosition;
	private boolean loading, closePending;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale_link_choice);

		context = this;
		getDataFromIntent();
		// Default result, so leaving by back or cancel reports RESULT_CANCELED; only
		// completeLinkSelection replaces it.
		setResult(RESULT_CANCELED);

		// Opened here and again in every onResume, and closed in onPause.
		datasourceST = new SalesTableDataSource(context);
		datasourceST.open();

		Button dummy = (Button) findViewById(R.id.dummyBtn);
		dummy.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		
		finishBtn = (ImageButton) findViewById(R.id.finish);
		list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setFinishButtonOnClickListener();
	}

	/**
	 * Any failure reading the extra is swallowed, leaving sale unset.
	 */
	private void  getDataFromIntent() {
		try {
			this.sale = (SalesTable) getIntent().getExtras().getSerializable(
					"Sale");
		} catch (Exception e) {
		}
	}

	/**
	 * loadItems runs off the main thread and assigns values. The adapter is rebuilt only in
	 * onPostExecute on the main thread, after the progress dialog is dismissed.
	 */
	private void updateList(final int position) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				loading = true;
				dialog = ProgressDialog
						.show(context,
								"",
								"Зареждане на данни. Моля изчакайте...",
								true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				loadItems();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				loading = false;
				if (closePending) {
					closePending = false;
					datasourceST.close();
				}
				clearAdapter();
				setupAdapter(position);
				// show dialog if source is empty
				if (values.size() == 0) {
					// An empty result opens the manual input dialog at once instead of leaving an
					// empty list on screen.
					showManualSaleLinkInputDialog();
				}
			}
		}.execute();
	}

	// get data...
	private void loadItems() {
		// Uses the incoming sale's customer number and sales id; values is replaced, not merged.
		values = datasourceST.getReturnSalesForClient(sale.getCustNum(), sale.getSalesId());
	}

	private void clearAdapter() {
		if (adapter != null) {
			adapter.clear();
		}
	}

	/**
	 * Wraps values directly, so the adapter and onListItemClick read the same list. A fresh
	 * adapter also starts with no checked sales, and the cast requires the data source to return
	 * an ArrayList.
	 */
	private void setupAdapter(int position) {
		adapter = new SaleLinkChoiceAdapter(this, android.R.id.list,
				(ArrayList<SalesTable>) values);
		setListAdapter(adapter);
	}

	// if list is empty - this dialog is displayed
	private void showManualSaleLinkInputDialog() {
		// vars
		final EditText input = new EditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// show soft auto
		DialogUT.showSoftKeyboard(context, input);
		DialogUT.setNumberEditTextInputType(true, input);
		input.requestFocus();
		
		// build dialog
		builder.setView(input);
		builder.setCancelable(false);
		builder.setTitle("Връзка със стара продажба");
		
		builder.setPositiveButton("Запази", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// hide keyboard after click
				DialogUT.hideKeyboard(context, input);
				// will return id
				String id = input.getText().toString();
				// check id for acceptable format
				if (salesIdIsValid(id)) {
					// A valid id still needs a second confirmation before it becomes the result.
					confirmInputSalesIdLink(id);
				} else {
					// The error dialog's OK button reopens this input dialog, so the user loops
					// until the input is valid or cancelled.
					showInvalidLinkSalesIdInputDialog();
				}
			}
		});
		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// hide keyboard after click
				DialogUT.hideKeyboard(context, input);
				// cancel action completely - we have no sales to link
				if (values.size() == 0) {
					// With no sales to choose from there is nothing left to do, so the activity
					// closes with the cancelled result.
					finish();
				} else {
					// Otherwise the list is reloaded with a new adapter, which starts with no
					// checked sales.
					updateList(cursorPosition);
				}
			}
		});
		builder.create().show();
	}
	
	// confirm manual input selection
	private void confirmInputSalesIdLink(final String salesId) {
		// vars
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// build dialog
		builder.setCancelable(false);
		builder.setTitle("Моля потвърдете!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Въведеният от вас номер е: " + salesId);
		
		builder.setPositiveButton("Потвърди", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				completeLinkSelection(salesId);
			}
		});
		// Declining only closes the confirmation, leaving the user at the list without reopening
		// the input dialog.
		builder.setNegativeButton("Отмени", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		builder.create().show();
	}

	// show invalid id link
	private void showInvalidLinkSalesIdInputDialog() {
		// vars
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// build dialog
		builder.setCancelable(false);
		builder.setTitle("Грешка!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Въведеният номер трябва да е дълъг 10 символа, числов формат. Също така са позволени предхождащи Нули.");

		builder.setPositiveButton("Добре", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showManualSaleLinkInputDialog();
			}
		});
		builder.create().show();
	}
	
	// check id external field validity
	private boolean salesIdIsValid(String id) {
		// The whole string must be exactly ten digits: "0000123456" passes because leading zeros
		// are allowed, while "12345" and "12345678901" fail.
		String regEx = "\\d{10}";
		// Empty input is rejected before the pattern check.
		if (id == null || id.equals("")) {
			return false;
		}
		if (id.matches(regEx)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shown when the user asks for manual input while a row is checked, so a typed id and a
	 * checked row are not both pending.
	 */
	private void showDismissCheckedDialog() {
		// vars
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// build dialog
		builder.setCancelable(false);
		builder.setTitle("Внимание!");
		builder.setIcon(R.drawable.alert_warning);
		builder.setMessage("Намерен и збран документ! За да е възможно въвеждане на номер ръчно, вече избраният такъв ще бъде отмаркиран! Искате ли да продължите?");

		builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Asks the adapter to uncheck rows as it builds them, then opens the input dialog.
				adapter.clearAllChecks();
				showManualSaleLinkInputDialog();
			}
		});
		
		builder.setNegativeButton("Не", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining reloads the list with a new adapter.
				updateList(cursorPosition);	
			}
		});
		builder.create().show();
	}

	private void setFinishButtonOnClickListener() {
		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animations.clickAnimation(v);
				// Example: one checked row returns its id, two checked rows show the only-one
				// toast, and none shows the nothing-selected toast.
				if (singleLineIsChecked()) {
					// multiCh is current here because singleLineIsChecked has just set it.
					if (!multiCh) {
						completeLinkSelection(adapter.getCheckedSaleSalesId());
					} else {
						Toast.makeText(
								context,
								"Позволено е избирането само на една 'Продажба'!",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "Няма избрана 'Продажбва'!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns true for one or more checked rows and records in multiCh whether there is more than
	 * one, so callers must read multiCh only after calling it.
	 */
	private boolean singleLineIsChecked() {
		boolean ret = false;
		int checkedCount = adapter.getCheckedSalesSize();
		if (checkedCount > 0) {
			ret = true;
		}
		if (checkedCount > 1) {
			multiCh = true;
		} else {
			multiCh = false;
		}
		return ret;
	}

	/**
	 * Puts the id in the "SalesId" extra with RESULT_OK and closes; both the finish button and a
	 * confirmed manual input end here.
	 */
	private void completeLinkSelection(String salesId) {
		Toast.makeText(context, "Избор: " + salesId, Toast.LENGTH_LONG)
				.show();

		// return dialog data and close activity;
		Intent intent = new Intent();
		intent.putExtra("SalesId", salesId);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// goto details activity
	private void goToSaleDetailsActivity(SalesTable sale) {
		// The sale is passed as the "SalesTable" extra. Coming back from the details screen
		// triggers onResume, which reloads the list.
		Intent intent = new Intent(this, SaleReportByDayViewDetailsActivity.class);
		intent.putExtra("SalesTable", sale);
		startActivity(intent);
	}

	// on item click go to sale details
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		// Stored so that onResume can reload with this position and report which document was
		// viewed.
		cursorPosition = position;
		
		// remember the viewed sale
		SalesTable sale = values.get(cursorPosition);
		list.setSelection(cursorPosition);
		salesId = sale.getSalesId();
		
		goToSaleDetailsActivity(sale);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sale_link_choice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			// A checked row must first be dismissed through a confirmation before manual input is
			// offered.
			if (adapter.getCheckedSalesSize() > 0) {
				showDismissCheckedDialog();
			} else {
				showManualSaleLinkInputDialog();
			}
			break;
		}
		// Returns true for any item, marking it handled.
		return true;
	}

	@Override
	protected void onResume() {
		// Reopens the source closed in onPause before the reload reads from it.
		closePending = false;
		datasourceST.open();
		

		if (salesId != null) {
			Toast.makeText(context, "Видяхте док. #" + salesId, Toast.LENGTH_SHORT).show();
		}
		
		// Reloads on every resume, so the list and its adapter are rebuilt after returning from
		// the details screen.
		updateList(cursorPosition);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// A load still running keeps the source open until it ends.
		if (loading) closePending = true;
		else datasourceST.close();
		super.onPause();
	}

}
