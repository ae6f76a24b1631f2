/*
 * Lists every customer covered by a promotion running today for the item passed in the launching
 * intent, each paired with the first promotion that reaches them. onCreate reads the item,
 * captures today's date, opens the price and customer sources and starts a background load.
 * loadValues expands each promotion into one PriceTable per customer name. setupAdapter then binds
 * that list to ViewPromoByItemAdapter on the UI thread. The sources are opened in onCreate and
 * onResume, and closed in onPause and onBackPressed.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ViewPromoByItemActivity extends ListActivity {

	private List<PriceTable> values;
	/**
	 * Assigned in onCreate, so it holds the most recently created instance.
	 */
	private static ViewPromoByItemActivity activity;
	private ViewPromoByItemAdapter adapter;
	private InventTable inventGlobal;
	private PriceTableDataSource datasourcePt;
	private CustTableDataSource datasourceCt;
	private Context context;
	/**
	 * Holds the customer names that already have a row. It is never cleared in loadValues, so each
	 * name appears at most once for the activity's lifetime.
	 */
	private Set<String> uniqueItems = new HashSet<String>();
	private boolean dbOpen;
	private volatile boolean loadPending;
	private int pYear;
	private int pMonth;
	private int pDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);

		activity = this;
		context = this;
		inventGlobal = (InventTable) getIntent().getExtras().getSerializable(
				"InventTable");
		setupDateVariables();
		datasourcePt = new PriceTableDataSource(context);
		datasourceCt = new CustTableDataSource(context);

		openDbSources();

		updateList();
	}

	private void setupDateVariables() {
		Calendar now = Calendar.getInstance();
		pYear = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March is 2, and the value reaches getItemSortedPromos
		// unchanged.
		pMonth = now.get(Calendar.MONTH);
		pDay = now.get(Calendar.DAY_OF_MONTH);
	}

	private void updateList() {
		// The list is filled on a worker thread in doInBackground. The adapter is built in
		// onPostExecute on the UI thread, after loading has finished.
		new AsyncTask<Void, Void, Void>() { // background
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog
						.show(context,
								"",
								"Зареждане на данни. Моля изчакайте...",
								true);
			}

			@Override
			protected Void doInBackground(final Void... args) {
				loadValues();
				return null;
			}

			@Override
			protected void onPostExecute(final Void unused) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				setupAdapter();
			}
		}.execute();
	}

	/*
	 * Filters the promos for the current item and adds the values to the
	 * list
	 */
	private synchronized void loadValues() {
		if (values == null) {
			values = new ArrayList<PriceTable>();
		} else
			values.clear();
		if (!dbOpen) {
			loadPending = true;
			return;
		}

		// The first promotion in the data source's sort order to claim a customer name wins. For
		// example, if an all-customers promotion comes first, every customer keeps it and later
		// single-customer promotions add nothing.
		List<PriceTable> tempList = datasourcePt.getItemSortedPromos(
				inventGlobal, pDay, pMonth, pYear);
		for (PriceTable pt : tempList) {
			// Customer type 0 expands to all customer names, type 1 to the names in the group
			// given by the customer code, and type 2 to the one customer with that number. Any
			// other type adds no rows.
			String type = pt.getCustType();
			if (type.equals("0")) {// all customers
				Set<String> allCust = datasourceCt.getAllCustomerNames();
				for (String str : allCust) {
					if (!uniqueItems.contains(str)) {
						uniqueItems.add(str);
						addAsNewTableToValues(pt, str);
					}
				}
			} else if (type.equals("1")) {// from cust group
				List<String> cust = datasourceCt.getCustNameFromGroup(pt
						.getCustCode());
				for (String str : cust) {
					if (!uniqueItems.contains(str)) {
						uniqueItems.add(str);
						addAsNewTableToValues(pt, str);
					}
				}
			} else if (type.equals("2")) {// single customer
				String cust = datasourceCt.getCustNameFromNum(pt.getCustCode());
				if (!uniqueItems.contains(cust)) {
					uniqueItems.add(cust);
					addAsNewTableToValues(pt, cust);
				}
			}

		}
	}

	/*
	 * Add a copy of the given PriceTable to the list with a single
	 * customer
	 */
	private void addAsNewTableToValues(PriceTable pt, String customer_item) {
		// The copy keeps every promotion field but stores the customer name in the customer code,
		// so the adapter shows names instead of numbers.
		PriceTable temp = new PriceTable();
		temp.setPromoName(pt.getPromoName());
		temp.setPromoNum(pt.getPromoNum());
		temp.setPromoRank(pt.getPromoRank());
		temp.setPromoType(pt.getPromoType());
		temp.setCustType(pt.getCustType());
		temp.setCustCode(customer_item);
		temp.setItemType(pt.getItemType());
		temp.setItemCode(pt.getItemCode());
		temp.setStartDate(pt.getStartDate());
		temp.setEndDate(pt.getEndDate());
		temp.setPercent(pt.getPercent());
		temp.setSalesPrice(pt.getSalesPrice());
		values.add(temp);
	}

	private void setupAdapter() {
		// The adapter gets a copy, as a load put off by onPause refills values on the worker thread.
		adapter = new ViewPromoByItemAdapter(this, android.R.id.list,
				new ArrayList<PriceTable>(values));

		setListAdapter(adapter);
	}

	private synchronized void openDbSources() {
		// Only the price and customer sources are used here; the item is already in inventGlobal.
		datasourcePt.open();
		datasourceCt.open();
		dbOpen = true;
	}

	private synchronized void closeDbSources() {
		dbOpen = false;
		datasourcePt.close();
		datasourceCt.close();
	}

	@Override
	protected void onResume() {
		openDbSources();
		if (loadPending) {
			loadPending = false;
			updateList();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		closeDbSources();
		super.onPause();
	}

	/*
	 * Close the database sources when leaving the Activity.
	 */
	@Override
	public void onBackPressed() {
		closeDbSources();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent int_settings = new Intent(this, SettingsActivity.class);
			startActivity(int_settings);
			break;
		}
		// Every selection is reported as handled, whatever its id.
		return (true);
	}

	@Override
	protected void onDestroy() {
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the instance that onCreate last stored in the static field.
	 */
	public static ViewPromoByItemActivity getInstance() {
		return activity;
	}
}
