/*
 * Lists one client's sales with their total. The client comes from the "CustTable" extra, its
 * sales are loaded by the client's name, blank totals are skipped and the rest summed, and the
 * list goes to ReportForClientSaleAdapter.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sales of one client, passed as the "CustTable" extra, with their total.
 */
public class ReportForClientSaleActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		CustTable ct = (CustTable) getIntent().getExtras().getSerializable("CustTable");

		SalesTableDataSource datasourceST = new SalesTableDataSource(this);
		datasourceST.open();
		// Sales are matched by the client's name, where the payments report matches by number.
		List<SalesTable> values = datasourceST.getSalesForClient(ct.getName(), true);
		datasourceST.close();

		double total = 0;
		for (SalesTable sale : values) {
			// Blank totals count as zero, e.g. "10,5", "" and "4" sum to 14.5 after the comma is
			// turned into a point.
			if (sale.getTotalAmount() != null && !sale.getTotalAmount().equals(""))
				total += Double.parseDouble(sale.getTotalAmount().replaceAll("\\,", "."));
		}
		TextView sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		// The label shows the client's name; the total with the лв suffix goes into the sum field.
		sum_lbl.setText(ct.getName());
		((TextView) findViewById(R.id.sum)).setText(NumberUT.formatPrice(total, true) + "лв");

		setListAdapter(new ReportForClientSaleAdapter(this, android.R.id.list, (ArrayList<SalesTable>) values));
	}
}
