/*
 * Shows the promotions current on today's date as one list row per customer, each row a copy of a
 * promotion with the customer's name in its cust code. Each load runs in an AsyncTask: the
 * background step expands the cached promotions into per-customer rows, may keep only customers
 * matched by a name or group search, and sorts by name, then the adapter is built on the UI
 * thread. A pinch drives the search: pinching in clears the filter and reloads, and any other
 * pinch opens a search dialog whose choice sets the shared filter flags and search value. Database
 * sources open on create and resume and close on pause or back, with the close deferred while a
 * load runs.
 */
package com.galnera.reports;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the current promotions ordered by client.
 * User can search by name or client group by using the filter.
 * Pressing on a list item calls the ViewPromoByClientActivity
 *
 */
public class PromoByClientActivity extends ListActivity {

	private Context context;
	private PriceTableDataSource datasource;
	private CustTableDataSource datasourceCt;
	private InventTableDataSource datasourceIt;
	/**
	 * isFiltered is true exactly when one of the two filter flags is set; only setFilters writes
	 * the three, so they stay in step.
	 */
	private boolean isFiltered, filterByName, filterByGroup;
	private AlertDialog.Builder builder;
	/**
	 * The search text or chosen group name, set on the UI thread by a dialog and read by the next
	 * background load.
	 */
	private String value;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Null until the first load; after that the promotions are not queried again for the life of
	 * this instance, so a reload reuses the same date's data.
	 */
	private List<PriceTable> unfilteredValues;
	/**
	 * Replaced with a new ArrayList at the start of every load, so the adapter built afterwards
	 * gets the newly built list.
	 */
	private List<PriceTable> values;
	/**
	 * Names that already have a row in the current build; updateList does not reset it, so each
	 * reload path clears it first.
	 */
	private Set<String> uniqueItems;
	/**
	 * Captured once in onCreate; pMonth is zero-based as Calendar returns it.
	 */
	private int pYear;
	private int pMonth;
	private int pDay;
	private PromoByClientAdapter adapter;
	/**
	 * loading spans onPreExecute to onPostExecute; closePending records a close asked for during
	 * that span.
	 */
	private boolean loading, closePending;
	static PromoByClientActivity promoByClientAc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		promoByClientAc = this;
		context = this;
		
		values = new ArrayList<PriceTable>();
		uniqueItems = new HashSet<String>();
		scaleGestureDetector = new ScaleGestureDetector(getApplicationContext(),	new myOnScaleGestureListener());
		datasource = new PriceTableDataSource(context);
		datasourceCt = new CustTableDataSource(context);
		datasourceIt = new InventTableDataSource(context);
		// The sources are open before the first load starts; onResume opens them again afterwards.
		openDbSources();
		setupDateVariables();
		setFilters(false, false);
		updateList(0);
	}

	private void setupDateVariables() {
		Calendar c = Calendar.getInstance();
		pYear = c.get(Calendar.YEAR);
		pMonth = c.get(Calendar.MONTH);
		pDay = c.get(Calendar.DAY_OF_MONTH);

	}

	private void setFilters(boolean filterByGroup, boolean filterByName) {
		this.filterByGroup = filterByGroup;
		this.filterByName = filterByName;
		if (!filterByName && !filterByGroup) {
			isFiltered = false;
		} else {
			isFiltered = true;
		}

	}

	private void updateList(final int fromActivity) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				// Set before the background step starts, so a pause during the load defers the
				// close instead of closing the sources under the query.
				loading = true;
				dialog = ProgressDialog.show(context, "", "Зареждане на данни. Моля изчакайте...", true);
				values = new ArrayList<PriceTable>();
			}

			@Override
			protected Void doInBackground(Void... params) {
				loadItems();
				sortValues();
				return null;
			}

			@Override
			protected void onPostExecute(Void result){
				// The check covers a dialog already dismissed, for example with the window.
				if (dialog.isShowing()) dialog.dismiss();
				setupAdapter();
				loading = false;
				if (closePending) closeDbSources();
			}
		}.execute();
	}
	private void loadItems() {
		if (isFiltered) {
			// When both flags are set, the name filter wins.
			if (filterByName) loadItemsNameFilter();
			else if (filterByGroup) loadItemsGroupFilter();
			else loadItemsNoFilter();
		} else {
			loadItemsNoFilter();
		}
	}

	private void addAsNewTableToValues(PriceTable promo, String custName) {
		// A fresh object is filled so the cached promotion keeps its raw cust code when the
		// customer name is put in.
		PriceTable pt = new PriceTable();
		pt.setPromoName(promo.getPromoName());
		pt.setPromoNum(promo.getPromoNum());
		pt.setPromoRank(promo.getPromoRank());
		pt.setPromoType(promo.getPromoType());
		pt.setCustType(promo.getCustType());
		pt.setCustCode(custName);
		pt.setItemType(promo.getItemType());
		pt.setItemCode(promo.getItemCode());
		pt.setStartDate(promo.getStartDate());
		pt.setEndDate(promo.getEndDate());
		pt.setPercent(promo.getPercent());
		pt.setSalesPrice(promo.getSalesPrice());
		values.add(pt);

	}

	private void loadItemsNoFilter() {
		
		// The current promotions are read once and cached; the name and group filters pick from
		// the rows that this load builds from the cache.
		if (unfilteredValues == null) {
			unfilteredValues = datasource.getAllCurrentPromos(pDay, pMonth, pYear); 
		}

		// The first promotion met for a customer is the one shown; with P1 for group G of
		// customers A and B, then P2 for the single customer B, the rows are A from P1 and B from
		// P1, and P2 adds none.
		for (PriceTable promo : unfilteredValues) {
			String custType = promo.getCustType();
			// Customer type "0" spreads one promotion across every customer, "1" across the
			// customers of the group in its cust code, and "2" over the single customer whose
			// number is the cust code.
			if (custType.equals("0")) { //All customers
				Set<String> custs = datasourceCt.getAllCustomerNames();
				for (String custName : custs) {
					if (!uniqueItems.contains(custName)) {
						uniqueItems.add(custName);
						addAsNewTableToValues(promo, custName);
					}
				}
			} else if (custType.equals("1")) { //Sales Groups
				List<String> custs = datasourceCt.getCustNameFromGroup(promo.getCustCode());
				for (String custName : custs) {
					if (!uniqueItems.contains(custName)) {
						uniqueItems.add(custName);
						addAsNewTableToValues(promo, custName);
					}
				}
			} else if (custType.equals("2")) { //Single client
				String custName = datasourceCt.getCustNameFromNum(promo.getCustCode());
				if (!uniqueItems.contains(custName)) {
					uniqueItems.add(custName);
					addAsNewTableToValues(promo, custName);
				}
			}
		}
	}

	/**
	 * The unfiltered rows, one a customer with the name in the cust code, that the filters pick
	 * from by name (the cache itself holds the raw cust codes).
	 */
	private List<PriceTable> promosByName() {
		// The copy is taken before values and uniqueItems are cleared, so the filter loops start
		// from empty sets while still reading the full row list.
		loadItemsNoFilter();
		List<PriceTable> byName = new ArrayList<PriceTable>(values);
		values.clear();
		uniqueItems.clear();
		return byName;
	}

	private void loadItemsNameFilter() {
		// Each matching client adds at most one row; if the search matches customers A and C while
		// rows exist for A and B, only A's row is kept.
		List<CustTable> clients = datasourceCt.getFilteredCustomers(value);
		List<PriceTable> promos = promosByName();
		for (CustTable ct : clients) {
			for (PriceTable promo : promos) {
				String custName = promo.getCustCode();
				if (custName.equals(ct.getName())) {
					if (!uniqueItems.contains(custName)) {
						uniqueItems.add(custName);
						addAsNewTableToValues(promo, custName);
					}
				}
			}
		}

	}

	private void loadItemsGroupFilter() {
		List<CustTable> clients = datasourceCt.getFilteredClientsByGroup(value);
		// Same matching as the name filter, but the clients come from the chosen group.
		List<PriceTable> promos = promosByName();
		for (CustTable ct : clients) {
			for (PriceTable promo : promos) {
				String custName = promo.getCustCode();
				if (custName.equals(ct.getName())) {
					if (!uniqueItems.contains(custName)) {
						uniqueItems.add(custName);
						addAsNewTableToValues(promo, custName);
					}
				}
			}
		}
	}

	private void sortValues() {
		Collections.sort(values, new Comparator<PriceTable>() {
			@Override
			public int compare(PriceTable object1, PriceTable object2) {
				// String.compareTo orders by character value and case, so names starting with an
				// upper-case letter come before lower-case ones.
				return object1.getCustCode().compareTo(object2.getCustCode());
			}
		});
	}

	private void setupAdapter() {
		// The cast holds because values is only ever assigned an ArrayList.
		adapter = new PromoByClientAdapter(this, android.R.id.list, (ArrayList<PriceTable>) values);
		setListAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes through normal dispatch and then to the scale detector; the result of
		// the normal dispatch is ignored and the event is always reported as handled.
		super.dispatchTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		PriceTable pt = adapter.getItem(position);
		// The customer is found again by the name stored in the row's cust code.
		CustTable ct = datasourceCt.getCustTableFromCustName(pt.getCustCode());
		// Opening the client's promotions
		Intent intent = new Intent(context, ViewPromoByClientActivity.class);
		intent.putExtra("CustTable", ct);
		startActivity(intent);
	}

	private void openDbSources() {
		datasourceIt.open();
		datasourceCt.open();
		datasource.open();
	}

	private void closeDbSources() {
		// A load still running keeps the sources open until it ends.
		if (loading) {
			closePending = true;
			return;
		}
		// Cleared before closing, so a later end of a load does not close the sources again.
		closePending = false;
		datasourceCt.close();
		datasourceIt.close();
		datasource.close();
	}

	@Override
	protected void onResume() {
		// Drops a close deferred from the last pause, so a load ending now does not close the
		// sources just reopened.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.promo_by_client, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves every item to default handling.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Closes or defers the close as in onPause, which still runs as the activity finishes.
		closeDbSources();
		finish();
	}

	/**
	 * Class for handling the scale listener for the given activity
	 *
	 */
	public class myOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		EditText input;
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Not marking the event handled makes the detector keep accumulating, so the factor
			// read at the end reflects the gesture as a whole.
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// A factor below 1 is a pinch inward and removes the filter; any other value,
			// including exactly 1, opens the search dialog.
			if (detector.getScaleFactor() < 1) {
				adapter.clear();
				// The reload does not clear these, so they are emptied here before the unfiltered
				// rebuild.
				uniqueItems.clear();
				values.clear();
				setFilters(false, false);
				updateList(0);
			} else {
				showFilterByNameDialog();
			}
		}

		/**
		 * Shows the dialog for performing a search by name
		 */
		private void showFilterByNameDialog() {
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търсене по име");

			// Set up the input
			input = new EditText(context);
			// Specify the type of input expected; all characters are capitalised
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			DialogUT.showSoftKeyboard(context, input);
			input.requestFocus();
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Hides the soft keyboard that was shown for the input.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					value = input.getText().toString();
					adapter.clear();
					uniqueItems.clear();
					values.clear();
					// Name filter on, group filter off, then a new load reads value.
					setFilters(false, true);
					updateList(0);
				}
			});
			builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});
			builder.setNegativeButton("По Група", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// The negative button swaps this dialog for the group picker.
					showFilterByGroupDialog();
				}
			});
			builder.create().show();
		}

		/**
		 * Shows the dialog for performing a search by group name
		 */
		private void showFilterByGroupDialog() {
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,	android.R.layout.select_dialog_singlechoice);
			// Groups appear in the set's iteration order.
			Set<String> itemGroups = datasourceCt.getAllCustGroups();
			for (String gr : itemGroups) {
				arrayAdapter.add(gr);
			}
			builder = new AlertDialog.Builder(context);
			builder.setTitle("Търси по група");
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen group becomes the search value for the group filter.
					value = arrayAdapter.getItem(which);
					adapter.clear();
					uniqueItems.clear();
					values.clear();
					setFilters(true, false);
					updateList(0);
				}
			});
			builder.create().show();
		}
	}

	@Override
	protected void onDestroy() {
		// Only clears the reference if no newer instance has replaced it, so an old instance's
		// destroy cannot clear a live one.
		if (promoByClientAc == this) {
			promoByClientAc = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns null before any instance is created or after the latest one is destroyed.
	 */
	public static PromoByClientActivity getInstance() {
		return promoByClientAc;
	}

}
