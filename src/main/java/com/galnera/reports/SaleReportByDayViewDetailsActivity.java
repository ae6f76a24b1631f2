/*
 * Shows one sales document from the "SalesTable" extra: a two-line header from its type, number,
 * client and date, its total, and its lines loaded by sales id into SaleReportByItemAdapter. The
 * line data source opened in onCreate stays open while the activity lives and is closed in
 * onDestroy.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Shows one sales document, passed as the "SalesTable" extra: its header (type, number, client,
 * date) and total below its lines.
 */
public class SaleReportByDayViewDetailsActivity extends ListActivity {

	private SalesLineTableDataSource datasourceSLT;
	private SalesTable sale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list_w_sum);
		sale = (SalesTable) getIntent().getExtras().getSerializable("SalesTable");

		TextView sum_lbl = (TextView) findViewById(R.id.sum_lbl);
		TextView sum = (TextView) findViewById(R.id.sum);
		sum_lbl.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
		// E.g. type "3" and id 15 give "Фактура №: 15" and then the client with the date;
		// DateUT.formatDate turns d.M.yyyy or yyyy-MM-dd into dd.MM.yyyy.
		sum_lbl.setText(getLabelFromSaleType(sale.getSalesType()) + " №: " + sale.getSalesId() + "\n"
				+ sale.getCustName() + ", Дата: " + DateUT.formatDate(sale.getSalesDate()));
		// A missing or empty total shows as zero rather than failing to parse; a decimal comma
		// becomes a point first.
		String total = sale.getTotalAmount() == null || sale.getTotalAmount().equals("") ? "0" : sale.getTotalAmount();
		sum.setText(NumberUT.formatPrice(Double.parseDouble(total.replaceAll("\\,", ".")), true) + "лв");

		datasourceSLT = new SalesLineTableDataSource(this);
		datasourceSLT.open();
		ArrayList<SalesLineTable> lines = (ArrayList<SalesLineTable>) datasourceSLT.getAllItemsWithSalesId(sale.getSalesId());
		setListAdapter(new SaleReportByItemAdapter(this, android.R.id.list, lines));
	}

	private String getLabelFromSaleType(String type) {
		// Codes "1", "2", "3" and "99" each have their own label; every other code, the empty one
		// included, shows as an order (Поръчка).
		return type.equals("1") ? "Връщане" : type.equals("2") ? "Стоков Протокол" : type.equals("3") ? "Фактура" : type.equals("99") ? "Заявка зареждане" : "Поръчка";
	}

	@Override
	protected void onDestroy() {
		// The field is set only in onCreate, so this relies on onCreate having reached it.
		datasourceSLT.close();
		super.onDestroy();
	}
}
