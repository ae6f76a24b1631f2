package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.Animations;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The sales of one client, passed as the "CustTable" extra, with their total; a tap opens the
 * document's details.
 */
public class ReportForClientSaleActivity extends ListActivity {

	private SalesTableDataSource datasourceST;
	private List<SalesTable> values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		CustTable ct = (CustTable) getIntent().getExtras().getSerializable("CustTable");

		datasourceST = new SalesTableDataSource(this);
		datasourceST.open();
		values = datasourceST.getSalesForClient(ct.getName(), true);
		datasourceST.close();

		double total = 0;
		for (SalesTable sale : values) {
			if (sale.getTotalAmount() != null && !sale.getTotalAmount().equals(""))
				total += Double.parseDouble(sale.getTotalAmount().replaceAll("\\,", "."));
		}
		TextView sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		sum_lbl.setText(ct.getName());
		((TextView) findViewById(R.id.sum)).setText(NumberUT.formatPrice(total, true) + "лв");

		setListAdapter(new ReportForClientSaleAdapter(this, android.R.id.list, (ArrayList<SalesTable>) values));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Animations.clickAnimation(v);
		Intent intent = new Intent(this, SaleReportByDayViewDetailsActivity.class);
		intent.putExtra("SalesTable", values.get(position));
		startActivity(intent);
	}
}
