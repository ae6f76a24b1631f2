/*
 * Lists every item covered by a promotion running today for the customer passed in the launching
 * intent, each paired with the first promotion that reaches it. onCreate reads the customer,
 * captures today's date, opens the three data sources and starts a background load. loadValues
 * expands each promotion into one PriceTable per item name. setupAdapter then hands that list to
 * ViewPromoByClientAdapter on the UI thread. The sources are opened in onCreate and onResume, and
 * closed in onPause and onBackPressed.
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
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays the promotions active for the given customer on the current date,
 * one entry per item.
 */
public class ViewPromoByClientActivity extends ListActivity {

	private List<PriceTable> values;
	/**
	 * Assigned in onCreate, so it holds the most recently created instance.
	 */
	private static ViewPromoByClientActivity activity;
	private ViewPromoByClientAdapter adapter;
	private CustTable custGlobal;
	private PriceTableDataSource datasourcePt;
	private CustTableDataSource datasourceCt;
	private InventTableDataSource datasourceIt;
	private Context context;
	/**
	 * Holds the item names that already have a row. It is never cleared in loadValues, so each
	 * name is listed at most once for the activity's lifetime.
	 */
	private Set<String> uniqueItems = new HashSet<String>();
	private int pYear;
	private int pMonth;
	private int pDay;
	private boolean loading;
	private boolean closePending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);

		activity = this;
		context = this;
		// The intent must carry a serializable CustTable under this key; if it has no extras at
		// all, getExtras returns null and onCreate throws.
		custGlobal = (CustTable) getIntent().getExtras().getSerializable(
				"CustTable");
		setupDateVariables();
		datasourcePt = new PriceTableDataSource(context);
		datasourceIt = new InventTableDataSource(context);
		datasourceCt = new CustTableDataSource(context);

		openDbSources();

		updateList();
	}

	private void setupDateVariables() {
		Calendar now = Calendar.getInstance();
		pYear = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March is 2, and the value is passed to
		// getClientSortedPromos unchanged.
		pMonth = now.get(Calendar.MONTH);
		pDay = now.get(Calendar.DAY_OF_MONTH);
	}

	private void updateList() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread, so the list is filled off the UI thread and bound to the adapter only once it is
		// complete.
		new AsyncTask<Void, Void, Void>() { // background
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
				loading = false;
				if (closePending) {
					closeDbSources();
				}
			}
		}.execute();
	}

	/*
	 * Filters the promos for the current customer and adds the values to the
	 * list
	 */
	private void loadValues() {
		if (values == null) {
			values = new ArrayList<PriceTable>();
		} else
			values.clear();

		// Promotions arrive in the order the data source sorts them, and the first to claim an
		// item name wins. For example, if a group promotion covering X and Y comes before a
		// single-item promotion for X, X keeps the group promotion and the later one adds nothing.
		List<PriceTable> tempList = datasourcePt.getClientSortedPromos(
				custGlobal, pDay, pMonth, pYear);
		for (PriceTable pt : tempList) {
			// Item type 0 expands to every unique item name, type 1 to the names in the group
			// given by the item code, and type 2 to the single item with that code. Any other type
			// adds no rows.
			String type = pt.getItemType();
			if (type.equals("0")) {// all items
				Set<String> allItems = datasourceIt.getAllUniqueItemNames();
				for (String str : allItems) {
					if (!uniqueItems.contains(str)) {
						uniqueItems.add(str);
						addAsNewTableToValues(pt, str);
					}
				}
			} else if (type.equals("1")) {// from item group
				List<String> items = datasourceIt.getItemNamesForGroup(pt
						.getItemCode());
				for (String str : items) {
					if (!uniqueItems.contains(str)) {
						uniqueItems.add(str);
						addAsNewTableToValues(pt, str);
					}
				}
			} else if (type.equals("2")) {// single item
				String item = datasourceIt.getItemNameFromId(pt.getItemCode());
				if (!uniqueItems.contains(item)) {
					uniqueItems.add(item);
					addAsNewTableToValues(pt, item);
				}
			}

		}
	}

	/*
	 * Add a copy of the given PriceTable to the list with a single item
	 */
	private void addAsNewTableToValues(PriceTable pt, String customer_item) {
		// The copy keeps every promotion field but stores the item name in the item code, so the
		// adapter prints names rather than codes. The item type still records how the promotion
		// was scoped.
		PriceTable temp = new PriceTable();
		temp.setPromoName(pt.getPromoName());
		temp.setPromoNum(pt.getPromoNum());
		temp.setPromoRank(pt.getPromoRank());
		temp.setPromoType(pt.getPromoType());
		temp.setCustType(pt.getCustType());
		temp.setCustCode(pt.getCustCode());
		temp.setItemType(pt.getItemType());
		temp.setItemCode(customer_item);
		temp.setStartDate(pt.getStartDate());
		temp.setEndDate(pt.getEndDate());
		temp.setPercent(pt.getPercent());
		temp.setSalesPrice(pt.getSalesPrice());
		values.add(temp);
	}

	private void setupAdapter() {
		// The cast holds because loadValues only ever assigns an ArrayList.
		adapter = new ViewPromoByClientAdapter(this, android.R.id.list,
				(ArrayList<PriceTable>) values);

		setListAdapter(adapter);
	}

	private void openDbSources() {
		datasourceCt.open();
		datasourcePt.open();
		datasourceIt.open();
	}

	private void closeDbSources() {
		if (loading) {
			closePending = true;
			return;
		}
		closePending = false;
		datasourceCt.close();
		datasourcePt.close();
		datasourceIt.close();
	}

	@Override
	protected void onResume() {
		closePending = false;
		openDbSources();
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
		// Every selection is reported as handled, including ids other than settings.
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
	public static ViewPromoByClientActivity getInstance() {
		return activity;
	}
}
