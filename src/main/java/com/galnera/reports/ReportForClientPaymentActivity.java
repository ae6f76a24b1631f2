/*
 * Lists the payments stored for one client and shows their sum. onCreate reads the client from the
 * "CustTable" extra, loads its payments by client number with the data source opened and closed
 * around that one query, adds up the amounts and gives the same list to PaymentAdapter.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.galnera.dbsources.PaymentsTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.payments.PaymentAdapter;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The open payments of one client, passed as the "CustTable" extra, with the sum still owed.
 */
public class ReportForClientPaymentActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		// Throws if the intent has no extras, so every caller must pass the client.
		CustTable ct = (CustTable) getIntent().getExtras().getSerializable("CustTable");

		PaymentsTableDataSource datasourcePT = new PaymentsTableDataSource(this);
		datasourcePT.open();
		List<PaymentsTable> values = datasourcePT.getPaymentsFromCustNum(ct.getNum());
		datasourcePT.close();

		double total = 0;
		for (PaymentsTable pt : values) {
			// Amounts may use a decimal comma: "12,50" is read as 12.5.
			total += Double.parseDouble(pt.getPaymentAmount().replaceAll("\\,", "."));
		}
		TextView sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		sum_lbl.setText(ct.getName());
		((TextView) findViewById(R.id.sum)).setText(NumberUT.formatPrice(total, true) + "лв");

		// The cast relies on the data source returning an ArrayList.
		setListAdapter(new PaymentAdapter(this, android.R.id.list, (ArrayList<PaymentsTable>) values));
	}
}
