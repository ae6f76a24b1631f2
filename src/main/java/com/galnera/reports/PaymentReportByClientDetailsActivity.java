/*
 * Shows the unpaid payments of one client, whose number arrives as the "custNum" extra, using
 * PaymentAdapter. The lookup goes from client number to that client's invoice ids, then to the
 * unpaid payments for those ids. Data sources open in onCreate, reopen in onResume and close in
 * onPause and onBackPressed.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.payments.PaymentAdapter;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentReportByClientDetailsActivity extends ListActivity {
	private PaymentsTableDataSource datasource;
	private SalesTableDataSource datasourceSt;
	private PaymentAdapter adapter;
	static PaymentReportByClientDetailsActivity repByClientDetailsAc;
	private String custNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		repByClientDetailsAc = this;
		/* Transfer Intent */
		Bundle bundle = getIntent().getExtras();
		// Reads the string that PaymentReportByClientActivity puts under "custNum". The extras
		// bundle must be present, or this line fails.
		custNum = (String) bundle.getSerializable("custNum");
		datasource = new PaymentsTableDataSource(this);
		datasourceSt = new SalesTableDataSource(this);
		datasourceSt.open();
		datasource.open();
		
		// The invoice ids narrow the unpaid-payments query to this client only.
		List<String> invoiceIds = datasource.getAllInvoiceIdsForClient(custNum);
		
		List<PaymentsTable> values = datasource
				.getAllUnpaidPaymentsForIds(invoiceIds);

		adapter = new PaymentAdapter(this, android.R.id.list,
				(ArrayList) values);
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent1 = new Intent(this, SettingsActivity.class);
			startActivity(intent1);
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		datasourceSt.open();
		datasource.open();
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
		if (repByClientDetailsAc == this) {
			repByClientDetailsAc = null;
		}
		super.onDestroy();
	}

	public static PaymentReportByClientDetailsActivity getInstance() {
		return repByClientDetailsAc;
	}

	@Override
	public void onBackPressed() {
		// Both sources are closed before finish, without calling the superclass.
		datasource.close();
		datasourceSt.close();
		this.finish();
	}

}
