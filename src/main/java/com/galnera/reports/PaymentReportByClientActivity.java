/*
 * Lists one row per client, carrying the total of that client's payments, built once in onCreate
 * from PaymentsTableDataSource queries. Tapping a row opens PaymentReportByClientDetailsActivity
 * for that client's number. Both data sources are opened in onCreate, reopened in onResume and
 * closed in onPause and onBackPressed. The static field holds the most recently created instance.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentReportByClientActivity extends ListActivity {
	private PaymentsTableDataSource datasourcePt;
	private CustTableDataSource datasourceCt;
	private PaymentReportByClientAdapter adapter;
	/**
	 * Shared with the adapter, so a list position indexes the same entry in onListItemClick.
	 */
	List<PaymentsTable> values;
	int cursorPosition = 0;
	ListView list;
	static PaymentReportByClientActivity reportByClientAc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		reportByClientAc = this;

		datasourcePt = new PaymentsTableDataSource(this);
		datasourceCt = new CustTableDataSource(this);

		datasourceCt.open();
		datasourcePt.open();
		values = new ArrayList<PaymentsTable>();
		List<String> clients = new ArrayList<String>(datasourcePt.getAllClientNums());

		/*
		* One entry per client, carrying the total of its payments
		*/
		String sum;
		// For each client number, the invoice ids are fetched, the payments over them are summed,
		// and the sum is formatted with NumberUT.formatPrice.
		for (String custNum : clients) {
			List<String> invoiceIds = datasourcePt
					.getAllInvoiceIdsForClient(custNum);
			sum = NumberUT.formatPrice(datasourcePt.getSumOfPaymentsWithIds(invoiceIds), false);
			PaymentsTable pt = new PaymentsTable();
			int count = 0;
			// count is 1 after the first pass, so only the first invoice's row is used as the
			// template for the client's entry. With no invoice ids, pt stays the new empty
			// PaymentsTable.
			for (String inv : invoiceIds) {
				pt = datasourcePt.getTableFromInvoice(inv);
				count++;
				if (count > 0)
					break;
			}
			// The template's own amount is replaced by the client total, so the adapter shows the
			// sum rather than a single payment.
			pt.setPaymentAmount(sum);
			values.add(pt);
		}
		adapter = new PaymentReportByClientAdapter(this, android.R.id.list,
				(ArrayList) values);
		setListAdapter(adapter);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		/*
		 * This code is for generating window slide animation
		 */
		Animation animation = new TranslateAnimation(0, 280, 0, 0);
		// The tapped row slides 280 pixels right over 200 ms. The activity starts at once without
		// waiting for the animation.
		animation.setDuration(200);
		v.startAnimation(animation);
		cursorPosition = position;
		PaymentsTable payment = values.get(cursorPosition);
		String custNum = payment.getCustNum();
		Intent intent = new Intent(this,
				PaymentReportByClientDetailsActivity.class);
		intent.putExtra("custNum", custNum);
		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_by_clients, menu);
		// Returning false keeps the menu from showing even though it was inflated.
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
		datasourcePt.open();
		datasourceCt.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasourcePt.close();
		datasourceCt.close();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (reportByClientAc == this) {
			reportByClientAc = null;
		}
		super.onDestroy();
	}

	public static PaymentReportByClientActivity getInstance() {
		if (reportByClientAc == null) {
			return null;
		}
		return reportByClientAc;
	}

	@Override
	public void onBackPressed() {
		// The data sources are closed before finish, without calling the superclass.
		datasourcePt.close();
		datasourceCt.close();
		this.finish();
	}

}
