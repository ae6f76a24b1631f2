package com.galnera.sales;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTransTableDataSource;
import com.galnera.dbsources.NumSeqTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.PriceListDataSource;
import com.galnera.dbsources.SalesDataTableDataSource;
import com.galnera.dbsources.SalesLineDataTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.main.Filter;
import com.galnera.main.MainActivity;
import com.galnera.reports.ReportForClientPaymentActivity;
import com.galnera.reports.ReportForClientSaleActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DateUT;
import com.galnera.utils.DialogUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Step one of a new sale: browse through clients and choose the client
 * for the sale. Long click shows a menu with client reports.
 */

public class SalesActivity extends ListActivity implements Filter{
	
	private static final String TAG2 = "Step1: ";
	private static final String TAG = "PFL";
	
	private SalesClientsAdapter adapter;
	private String salesId;
	private String startTime;
	
	private ListView list;
	
	private Context context;
	private static SalesActivity activity;
	
	private ScaleGestureDetector scaleGestureDetector;
	
	private int pYear, pMonth, pDay;
	private static String custPriceListId;
	
	private String amLeft = "";
	
	private PriceListDataSource datasourcePL;
	private NumSeqTableDataSource datasourceNUM;
	private CustTableDataSource datasourceCT;
	private SalesDataTableDataSource datasourceSDT;
	private SalesTableDataSource datasourceST;
	private PaymentsTableDataSource datasourcePt;
	private SalesLineTableDataSource datasourceSLT;
	private SalesLineDataTableDataSource datasourceSLDT;
	
	private CustTable custGlobal;
	private Type mFilter;
	private boolean loading, closePending;
	private int cursorPosition = 0;
	private SalesTable salesGlobal;
	private static boolean custChosen;
	private static final String DOC_RETURN = "1";
	
	private SalesIdSelector mIdSelector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		Log.w(TAG, TAG2 + "SalesActivity: starting a new Sale.");

		activity = this;
		context = this;
		custChosen = false;

		list = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(list);

		scaleGestureDetector = new ScaleGestureDetector(getApplicationContext(),
				new myOnScaleGestureListener());

		setupCalenderVariables();
		initDbSources();
		openDbSources();

		mFilter = Filter.Type.NONE;
		updateList(cursorPosition);
		
		// singleton that fetches the ID of the current sale to be created
		mIdSelector = SalesIdSelector.getSingletonInstatnce(context);
		// Doc type "0" is set before createSale asks the selector for an id, and each retry sets
		// it again.
		mIdSelector.setDocType("0");
		
		if (!custChosen) {
			createSale(1);
		}
	}

	@Override
	protected void onResume() {		
		// The sources are reopened on every resume because onPause closes them each time the
		// activity leaves the foreground.
		closePending = false;
		openDbSources();
		super.onResume();
	}

	@Override
	protected void onPause() {
		closeDbSources();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		showCancelSaleDialog();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelSaleDialog();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	private void setupCalenderVariables() {
		Calendar c = Calendar.getInstance();
		pYear = c.get(Calendar.YEAR);
		pMonth = c.get(Calendar.MONTH);
		pDay = c.get(Calendar.DAY_OF_MONTH);
	}

	private void initDbSources() {
		datasourceCT = new CustTableDataSource(context);
		datasourceNUM = new NumSeqTableDataSource(context);
		datasourcePt = new PaymentsTableDataSource(context);
		datasourceST = new SalesTableDataSource(context);
		datasourcePL = new PriceListDataSource(context);
	}

	private void openDbSources() {
		datasourceST.open();
		datasourcePt.open();
		datasourceCT.open();
		datasourceNUM.open();
	}

	private void closeDbSources() {
		// A load still running keeps the sources open until it ends.
		if (loading) {
			closePending = true;
			return;
		}
		closePending = false;
		datasourceCT.close();
		datasourceST.close();
		datasourceNUM.close();
		datasourcePt.close();
	}

	// creates the sale entry; retries up to three times if no valid id is returned, then closes
	private void createSale(int count) {
		// get salesId
		salesId = mIdSelector.getSalesId();
		
		if (StringUT.validate(salesId)) {
			// create a new Sales entry in the db
			startTime = DateUT.getTimeNow();
			Log.d(TAG, TAG2 + "Start time of sale: " + startTime);
			// set values for the invoice_date and received_date
			String date = DateUT.formatDate(pDay, (pMonth + 1), pYear);
				
			salesGlobal = datasourceST.createSale(salesId, "", "", "",
					date, "", "", "", "", "", "",
					getInvoiceId(), date, "", startTime, "", "", "", "", "", "", "0");
			
			// log that we have a new sale created.
			logSaleData();
		} else {
			if (count < 3) {
				mIdSelector.setDocType("0");
				createSale (count + 1);
			} else {
				// Without a document number no sale can be made.
				Toast.makeText(context, "Няма номератор за нов документ!", Toast.LENGTH_LONG).show();
				finish();
			}
			
		}
	}
	
	private String getInvoiceId() {
		// Only in ExVan mode does the invoice id equal the sales id; otherwise it is left empty.
		return MainActivity.ISEXVAN ? salesId : "";
	}

	private void logSaleData() {
		Log.d(TAG, TAG2 + "New Sale created!" + "\nData: " + " sales_id: "
				+ salesId + "; invoice_id: " + salesGlobal.getInvoiceId()
				+ "; invoice_date: " + salesGlobal.getInvoiceDate()
				+ "; sales_time_start: " + salesGlobal.getSalesTimeStart());
	}

	// used to parse a scaling touch event and invoke different method based on
	// scale factor (scrolling bigger or smaller)
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The list handles every event first, and the scale detector then sees the same event.
		// Returning true marks the event as consumed whatever the list did with it.
		super.dispatchTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	// click on the client, for example "client selection"
	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {

		Animations.clickAnimation(v);
		cursorPosition = position;

		// First retrieve the data that was passed by this list item
		custGlobal = adapter.getItem(position);

		Log.w(TAG, TAG2 + "Client selected: " + custGlobal.getNum() + " - "
				+ custGlobal.getName());

		// Once a client is chosen the sale row already holds that client's number, so only the
		// same client may lead on to step two; any other client gets a dialog that offers to
		// continue with the stored one.
		if (custChosen) {
			
			String custNumInSale = custGlobal.getNum();
			String custNumInSalesActivity = salesGlobal.getCustNum();
			if (custNumInSale.equals(custNumInSalesActivity)) {
				goToStep2(salesGlobal, custGlobal);
			} else {
				showChangeNotAllowedDialog();
			}
		} else {
			
			showConfirmCustChoiceDialog();
		}
	}

	// show dialog to confirm client choice
	private void showConfirmCustChoiceDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Потвърдете!");
		alert.setMessage("Избран е клиент '" + custGlobal.getName() + "'.");
		alert.setPositiveButton("Потвърди",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The client is written into the sale only after the price-list check
						// passes. The payment-limit check comes after that, so a client who is
						// over the limit is still stored on the sale but is not taken to step two.
						if (custIsValid(custGlobal)) {
							// add to create sale
							addCustToSale(custGlobal);
							continueAfterPaymentLimitCheck(custGlobal);
						} else {
							DialogUT.noActionDialog(
									context,
									"Внимание!",
									"Клиентът не е свързан с ценови лист!\nМоля, изберете друг клиент!",
									true);
						}
					}
				});
		alert.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* Cancelled. */
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	// add chosen client to sale database
	private void addCustToSale(CustTable ct) {
		// set the details from the client into the sales database table
		salesGlobal.setCustName(ct.getName());
		salesGlobal.setCustNum(ct.getNum());
		datasourceST.update(salesGlobal);
	}

	// check if the chosen client is related to some price list
	private boolean custIsValid(CustTable ct) {
		Log.w(TAG, TAG2 + "Client selected: " + ct.getNum() + " - "
				+ ct.getName());

		String priceListId = ct.getPriceListId();
		if (priceListId != null) {
			custPriceListId = priceListId;
		} else {
			custPriceListId = "";
		}

		// The price-list source is opened only for this check and closed right after it, because
		// it is not part of the sources opened in onResume.
		datasourcePL.open();
		boolean result = checkPriceList();
		datasourcePL.close();

		if (result) {
			return true;
		}
		return false;
	}

	private boolean checkPriceList() {

		// if there are no items in price-list table, there is no reason to make
		// this check --> bypass
		if (!datasourcePL.dataExists()) {
			return true;
		}

		if (!datasourcePL.listExists(custPriceListId)) {
			return false;
		}

		return true;
	}

	private void showChangeNotAllowedDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Внимание!");
		alert.setIcon(R.drawable.alert_warning);
		alert.setMessage("Вече е започнато създаването на 'Продажба' за '"
				+ salesGlobal.getCustName()
				+ "'. "
				+ "Клиентът не може да бъде сменян след като вече веднъж е избран. "
				+ "Можете да продължеите с вече избрания клиент или да отмените 'Продажбата' и да започнете нова!");

		alert.setPositiveButton("Напред", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				CustTable ct = getCustFromCurrentSale();
				goToStep2(salesGlobal, ct);
			}
		});
		alert.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* Cancelled. */
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	private CustTable getCustFromCurrentSale() {
		CustTable cT = null;
		cT = datasourceCT.getCustTableFromCustNum(salesGlobal.getCustNum());
		return cT;
	}

	// by default there is no value in the payment_limit field in CustList. So
	// if the client has no limit
	// we should treat this as a "skip and proceed" row
	private void continueAfterPaymentLimitCheck(CustTable ct) {

		String paymentLimit = ct.getPaymentLimit();
		// A null, empty or "0" limit means the client has no limit. amLeft is cleared so step two
		// gets no stale value from an earlier client.
		if (paymentLimit == null || paymentLimit.equals("") || paymentLimit.equals("0")) {
			Log.d(TAG, TAG2 + "No payment_limit.");
			amLeft = "";
			goToStep2(salesGlobal, ct);
		} else {
			String priceString = ct.getPaymentLimit();
			// Limits may be stored with a decimal comma. For example, "150,50" becomes "150.50"
			// before it is parsed as 150.5.
			priceString = priceString.replaceAll("\\,", ".");
			double payLim = Double.parseDouble(priceString);
			String limit = NumberUT.formatPrice(payLim, false);
			boolean check = datasourcePt.isOverPaymentLimit(ct);

			if (!check) {
				// we are still below the limit
				// calculate how much money is left the client to over the
				// set boundary
				double currPay = datasourcePt.getSumOfUnpaidPaymentsForClient(ct.getNum());
				// The remaining allowance is the limit minus unpaid payments. A limit of 500 with
				// 320 unpaid gives 180.
				amLeft = NumberUT.formatPrice(payLim - currPay, true);

				Log.w(TAG, TAG2 + "Under payment_limit, left: "
						+ amLeft + "; limit: " + ct.getPaymentLimit());
				goToStep2(salesGlobal, ct);
			} else {
				Log.w(TAG, TAG2 + "Over payment_limit, limit: "
						+ ct.getPaymentLimit());
				DialogUT.noActionDialog(
						context,
						"Внимание!",
						"Клиентът вече е надхвърлил сумата за лимит на задълженията!"
								+ "\n\nЛимит: "
								+ limit
								+ "\n\nМоля, направете частично или пълно плащане\n"
								+ "преди да извършите продажба!", true);
			}
		}
	}
	
	/**
	 * method used to pass arguments to step two; arguments: 
     * customer -> CustTable; SalesTable -> SalesTable and left -> amLeft (if any)
	 * @param sale
	 * - SalesTable object to be passed as extra through the intent.
	 * @param cust
	 * - CustTable object to be passed as extra through the intent.
	 */
	private void goToStep2(SalesTable sale, CustTable cust) {
		// Set before starting step two, so a later click in this list can only continue with the
		// client already stored on the sale, and onCreate skips creating another sale while the
		// flag is true.
		custChosen = true;

		Intent explicitIntent = new Intent(context, SalesStepTwoActivity.class);
		// Step two reads these extras by the keys "customer", "SalesTable" and "Left". Changing a
		// key here means changing it there too.
		explicitIntent.putExtra("customer", cust);
		explicitIntent.putExtra("SalesTable", sale);
		explicitIntent.putExtra("Left", amLeft);
		startActivity(explicitIntent);
	}

	private void updateList(int position) {

		// The old adapter is emptied before a new one is built from all customers, so the list
		// shows only the fresh rows.
		if (adapter != null) {
			adapter.clear();
		}

		List<CustTable> values = datasourceCT.getAllCustomers();
		adapter = new SalesClientsAdapter(this, android.R.id.list,
				(ArrayList<CustTable>) values);
		setListAdapter(adapter);
		list.postInvalidate();
		list.setSelection(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The position is saved here because onContextItemSelected reads the client from
		// cursorPosition, not from the menu item.
		cursorPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		CustTable ct = adapter.getItem(cursorPosition);

		menu.setHeaderTitle(ct.getName());
		// Both items share group, id and order, so onContextItemSelected can tell them apart only
		// by their titles.
		menu.add(0, v.getId(), 0, "Справка продажби");
		menu.add(0, v.getId(), 0, "Справка задължения");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		CustTable ct = adapter.getItem(cursorPosition);

		Log.w(TAG, TAG2 + "Context item selected for client - " + ct.getName()
				+ ", " + ct.getNum());
		Log.w(TAG, TAG2 + "Selection: " + item.getTitle());

		if (item.getTitle() == "Справка продажби") {
			goToCustSalesReport(ct);
		} else if (item.getTitle() == "Справка задължения") {
			goToCustPaymentsReport(ct);
		} else {
			return false;
		}
		return true;
	}

	private void goToCustPaymentsReport(CustTable ct) {

		Intent i = new Intent(context, ReportForClientPaymentActivity.class);
		i.putExtra("CustTable", ct);
		startActivity(i);
	}

	private void goToCustSalesReport(CustTable ct) {

		Intent i = new Intent(context, ReportForClientSaleActivity.class);
		i.putExtra("CustTable", ct);
		startActivity(i);
	}

	// method to show dialog with list of client groups in order to filter them
	private void showFilterByGroupDialog() {
		Set<String>itemGroups = datasourceCT.getAllCustGroups();

		// A null or empty set of groups shows a toast and skips the dialog.
		if (itemGroups != null && itemGroups.size() > 0) {
			// Create the adapter that will return the filter option when we
			// click on it.
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.select_dialog_singlechoice);

			for (String gr : itemGroups) {
				// Clients with an empty group are listed under a placeholder label. The click
				// handler maps that label back to "" before filtering.
				if (gr.equals("")) {
					arrayAdapter.add("НЕДЕФИНИРАНИ");
				} else {
					arrayAdapter.add(gr);
				}
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Търси по група");
			alert.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							String value = arrayAdapter.getItem(which);

							if (value.equals("НЕДЕФИНИРАНИ")) {
								value = "";
							}

							updateList(value);
						}
					});
			alert.setNegativeButton("Отмени",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alert.show();
		} else {
			Toast.makeText(this, "Няма налични групи!", Toast.LENGTH_SHORT)
					.show();
			filterByName();
		}
	}

	/*
	 * creating a progress dialog, and a separate thread to load and display the
	 * list of customers matching the active filter
	 * @param value - the filter value (name or group) by which to filter available clients
	 */
	private void updateList(final String value) {

		// Customers load off the UI thread behind a progress dialog. The client source stays open,
		// as onResume opened it; the dialog is always dismissed, even if building the adapter throws.
		new AsyncTask<Void, Void, List<CustTable>>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				// create a progress dialog
				// and start displaying on the screen
				loading = true;
				dialog = ProgressDialog.show(SalesActivity.this, "",
						"Зареждане на данни. Моля зачакайте...", true);
			}

			@Override
			protected List<CustTable> doInBackground(Void... args) {
				List<CustTable> values;
				// The query depends on mFilter, which must be set before this runs. Unknown values
				// fall back to all customers.
				switch (mFilter) {
				case NONE:
					values = datasourceCT.getAllCustomers();
					break;
				case NAME:
					values = datasourceCT.getFilteredCustomers(value);
					break;
				case GROUP:
					values = datasourceCT.getFilteredClientsByGroup(value);
					break;
				default:
					values = datasourceCT.getAllCustomers();
				}
				return values;
			}

			@Override
			protected void onPostExecute(List<CustTable> values) {
				try {
					// set up adapter and ListView
					setupAdapter(values);
				} finally {
					dialog.dismiss();
					loading = false;
					if (closePending) closeDbSources();
				}
			}
		}.execute();
	}

	// called once the background loading has finished, before the progress dialog is dismissed
	private void setupAdapter(List<CustTable> values) {
		adapter = new SalesClientsAdapter(activity, android.R.id.list,
				(ArrayList<CustTable>) values);
		setListAdapter(adapter);
	}

	// show no menuitems
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	// hide keyboard
	protected void hideSoftKeypad() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before API level 5 onBackPressed is not delivered by the platform, so the back key is
		// routed to it by hand on the first press only.
		if (Build.VERSION.SDK_INT < 5
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showCancelSaleDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Прекратяване на заявка");
		alert.setIcon(R.drawable.alert_warning);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancelSale();
			}
		});
		alert.setNegativeButton("Отмени",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichText) {
						/* Cancelled */
					}
				});

		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/*
	 * method used to delete any sales data correlated to this activity or which
	 * belongs to one of the subsequent ones. In order to do this we must track
	 * what has been coming from this activity, i.e. what sales_id and/or other
	 * id-s are used further down the line. As soon as we track them, we can
	 * delete all with a proper functionality.
	 */
	private void cancelSale() {
		Log.w(TAG, TAG2 + "Canceling sale: " + salesId);

		datasourceSLT = new SalesLineTableDataSource(context);
		datasourceSDT = new SalesDataTableDataSource(context);
		datasourceSLDT = new SalesLineDataTableDataSource(context);

		datasourceSLT.open();
		datasourceSDT.open();
		datasourceSLDT.open();

		Toast.makeText(
				this,
				"Изтриване на създадени данни по заявката...",
				Toast.LENGTH_SHORT).show();
		
		/* release the static instance so the id-selector could create a new one for the same 
		 * docType re-setting the number of types to current max
		 */
		SalesIdSelector.getSingletonInstatnce(context).releaseInstance(false);

		/*
		 * delete data for current sale
		 */
		deleteDataForSale();

		/*
		 * resets the value of loaded in static class SalesStepTwoActivity to
		 * false in order to force it again to load data and show it to the
		 * user. if it is not done, the second visit into that class does not
		 * load, so the user sees an empty class
		 */
		resetLoadOfStepTwo();

		/*
		 * the numbers recorded for the sale's lines are given back and the
		 * queued stock changes dropped (since we are canceling the sale
		 * altogether)
		 */
		clearCreatedInventDimNums();

		datasourceST.close();
		datasourceNUM.close();
		datasourceSLT.close();
		datasourceSDT.close();
		datasourceSLDT.close();

		Intent i = new Intent(context, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void clearCreatedInventDimNums() {
		// Each recorded type has its number decremented once, and the list is cleared only if it
		// held at least one entry. The queued stock changes of the sale are dropped.
		if (SummaryActivity.invSumsToUpdate != null) {
			SummaryActivity.invSumsToUpdate.clear();
			SummaryActivity.invSumsToCreate.clear();
		}
		if (SummaryActivity.createdInventDimNums != null) {
			if (decrementTypeThreeNumberForEverySaleLine()) {
				SummaryActivity.createdInventDimNums.clear();
			}
		}
	}

	private void resetLoadOfStepTwo() {
		if (SalesStepTwoActivity.loaded) {
			SalesStepTwoActivity.loaded = false;
		}

		if (SalesStepTwoActivity.noChange) {
			SalesStepTwoActivity.noChange = false;
		}
	}
	
	 private void deleteDataForSale() {
		 datasourceST.deleteSalesTableWithId(salesGlobal.getSalesId());
			Log.w(TAG, TAG2
					+ "Deleting data from SalesTable.");
			
			datasourceSDT.deleteLinesWithSalesId(salesGlobal.getSalesId());
			Log.w(TAG, TAG2
					+ "Deleting data from SalesDataTable.");
			
			
			// Sales line data is keyed by line id, not by sales id. Those ids are collected before
			// the sales lines are deleted, because afterwards they can no longer be found.
			List<SalesLineTable> saleLines = datasourceSLT.getAllItemsWithSalesId(salesGlobal.getSalesId());
			
			// With no lines there are no line ids, so the line data delete is skipped.
			if (saleLines.size() > 0) {
				List<String> saleLineIDs = new ArrayList<String>();
				InventTransTableDataSource datasourceINTRANS = new InventTransTableDataSource(context);
				datasourceINTRANS.open();
				for (SalesLineTable tab : saleLines) {
					saleLineIDs.add(String.valueOf(tab.getId()));
					// the line's stock moves go with it
					if (StringUT.validate(tab.getInventTransId()))
						datasourceINTRANS.deleteWithId(tab.getInventTransId());
				}
				datasourceINTRANS.close();
				
				datasourceSLDT.deleteLinesWithSalesId(saleLineIDs);
				Log.w(TAG, TAG2
						+ "Deleting data from SalesLineDataTable.");
			}
			
			datasourceSLT.deleteLinesWithSaleId(salesGlobal.getSalesId());
			Log.w(TAG, TAG2
					+ "Deleting data from SalesLineTable.");
	}
	
	 private boolean decrementTypeThreeNumberForEverySaleLine() {
		if (SummaryActivity.createdInventDimNums.size() > 0) {
			for (String type : SummaryActivity.createdInventDimNums) {
				datasourceNUM.decrementNumberForType(type);
			}
			return true;
		}
		return false;
	}

	public static SalesActivity getInstance() {
		return activity;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * class to track and perform actions related to the scrolled up or down as
	 * the case may be gestures by the user. it shows a dialog which the user
	 * can use in order to change the active filter.
	 */
	public class myOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		EditText input;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Pinching inward reloads every customer straight away. Pinching outward opens the
			// name search dialog.
			if (detector.getScaleFactor() < 1.0f) {
				adapter.clear();
				List<CustTable> values = datasourceCT.getAllCustomers();
				adapter = new SalesClientsAdapter(SalesActivity.this,
						android.R.id.list, (ArrayList<CustTable>) values);
				setListAdapter(adapter);
			} else {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						SalesActivity.this);
				alert.setTitle("Търсене по име");

				/*
				 * if the dialog is shown by pinching, Android soft kb does not
				 * show by default. the solution, implemented below, is to
				 * listen for an onFocus event, and show the keyboard
				 * immediately after that. but in versions above 3.0 problems
				 * arise due to the doubly called onFocusChangeListener
				 * methods: the keyboard quickly toggles on and off and ends up
				 * hidden. so there the keyboard is shown directly instead.
				 */
				input = new EditText(SalesActivity.this);
				// Below API level 11 the keyboard is shown on focus, posted so that it runs after
				// the dialog takes focus. From API level 11 on it is forced open at once, because
				// the focus listener fires twice there and would toggle the keyboard back off.
				if (android.os.Build.VERSION.SDK_INT < 11) {
					input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							input.post(new Runnable() {
								public void run() {
									InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									keyboard.toggleSoftInput(
											InputMethodManager.SHOW_FORCED, 1);
								}
							});
						}
					});
				} else {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}

				// Setting the type of edit text and the cursor focus
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				input.requestFocus();
				alert.setView(input);

				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// get the user input
								String value = input.getText().toString()
										.toUpperCase();
								Log.w(TAG, TAG2
										+ "Client search by Name: " + value);

								adapter.clear();
								// this time getting data from the database is
								// fast enough with no need to run a separate
								// thread
								List<CustTable> values = datasourceCT
										.getFilteredCustomers(value);
								Log.d(TAG, TAG2 + "Clients found: "
										+ values.size());
								adapter = new SalesClientsAdapter(
										SalesActivity.this, android.R.id.list,
										(ArrayList<CustTable>) values);
								setListAdapter(adapter);
								// hide the keyboard
								getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							}
						});

				alert.setNeutralButton("По Група",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// hide the keyboard
								hideSoftKeypad();
								filterByGroup();
							}
						});

				alert.setNegativeButton("Отмени",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// hide the keyboard
								hideSoftKeypad();
							}
						});
				alert.show();
			}
		}
	}

	@Override
	public void filterByGroup() {
		// The GROUP filter has to be set before the dialog, because the background query picks its
		// branch from mFilter.
		mFilter = Type.GROUP;
		showFilterByGroupDialog();
	}

	@Override
	public void noFilter() {
	}

	@Override
	public void filterByName() {
	}
}
