/*
 * Lists every sales line of the documents for the date in the "salesDate" extra, one row per line
 * item. onCreate opens both sources, fetches the day's sale ids from SalesTableDataSource and then
 * their lines from SalesLineTableDataSource, and binds them through SaleReportByItemAdapter.
 * updateList repeats the two queries to rebuild the list. Sources close in onPause and reopen in
 * onResume.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SaleReportByItemActivity extends ListActivity {

	/**
	 * Set in onCreate and returned by getInstance, so the public updateList can be reached on the
	 * running screen.
	 */
	static SaleReportByItemActivity saleRepByItemAc;

	private SalesLineTableDataSource datasource;
	private SalesTableDataSource datasourceSt;
	ListView list;
	private SaleReportByItemAdapter adapter;

	private String salesDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.activity_list);

		saleRepByItemAc = this;

		salesDate = (String) getIntent().getExtras().getSerializable(
				"salesDate");

		list = (ListView) findViewById(android.R.id.list);

		datasource = new SalesLineTableDataSource(this);
		datasourceSt = new SalesTableDataSource(this);

		datasource.open();
		datasourceSt.open();

		// Ids come first, then all lines for those ids in one call; the cast below needs the
		// source to return an ArrayList.
		List<String> saleIds = datasourceSt.getAllSaleIdsForDay(salesDate,
				false, false);
		List<SalesLineTable> values = datasource
				.getItemsFromMultipleSaleIds(saleIds);

		adapter = new SaleReportByItemAdapter(this, android.R.id.list,
				(ArrayList<SalesLineTable>) values);
		this.setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu on this screen
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			break;
		}

		return true;
	}

	public void updateList(int position) {

		adapter.clear();

		List<String> saleIds = datasourceSt.getAllSaleIdsForDay(salesDate,
				false, false);
		List<SalesLineTable> values = datasource
				.getItemsFromMultipleSaleIds(saleIds);

		adapter = new SaleReportByItemAdapter(this, android.R.id.list,
				(ArrayList<SalesLineTable>) values);
		this.setListAdapter(adapter);
		// postInvalidate only requests a redraw; setSelection then scrolls to the index the caller
		// passes.
		list.postInvalidate();

		list.setSelection(position);
	}

	@Override
	protected void onResume() {

		// No reload happens here, so after returning the list keeps the rows fetched before.
		datasource.open();
		datasourceSt.open();

		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		datasourceSt.close();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (saleRepByItemAc == this) {
			saleRepByItemAc = null;
		}
		super.onDestroy();
	}

	public static SaleReportByItemActivity getInstance() {
		return saleRepByItemAc;
	}

	@Override
	public void onBackPressed() {
		// finish() still runs onPause, which closes both sources once more.
		datasource.close();
		datasourceSt.close();
		finish();
	}
}
