/*
 * Renders one list row per sales line, showing the item name, its quantity and its line total.
 * Each row's three text views are looked up once, kept in a ViewHolder tagged on the row, and
 * reused when the list recycles that row. Totals and quantities arrive as strings and are
 * normalised in getView through the two formatters configured in the constructor.
 */
package com.galnera.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnera.dbtables.SalesLineTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class SaleReportByItemAdapter extends ArrayAdapter<SalesLineTable> {

	/**
	 * Caches a row's three text views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView item1;
		public TextView item2;
		public TextView item3;
	}

	private ArrayList<SalesLineTable> entries;
	private Activity activity;
	/**
	 * Both parses and prints line totals; the constructor sets a comma as the decimal separator, a
	 * space as the grouping separator, and exactly two decimals.
	 */
	DecimalFormat formatter = new DecimalFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	/**
	 * Prints fractional quantities with exactly three decimals, in the device locale's number
	 * format.
	 */
	NumberFormat formatter2 = NumberFormat.getNumberInstance();

	public SaleReportByItemAdapter(Activity activity, int textViewResourceId,
			ArrayList<SalesLineTable> entries) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.activity = activity;
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(1);
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		formatter2.setMinimumFractionDigits(3);
		formatter2.setMaximumFractionDigits(3);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_sale_report_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			// The theme colour is set only when the row is inflated, so recycled rows keep the
			// colour they were created with.
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		SalesLineTable sale = entries.get(position);
		if (sale != null) {
			String sum = sale.getTotalLineAmount();
			String qty = sale.getQty();

			// Points become commas so the comma-separated formatter reads the decimal part: "12.5"
			// becomes "12,5", parses to 12.5 and prints as "12,50". If parsing fails, s stays 0
			// and the row shows "0,00".
			sum = sum.replaceAll("\\.", ",");
			Number s = 0;
			try {
				s = formatter.parse(sum);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			double dec_sum = s.doubleValue();
			sum = formatter.format(dec_sum);

			// Quantities go the other way, from commas to points, because Double.parseDouble
			// accepts only a point. A value it still cannot parse throws out of getView.
			qty = qty.replaceAll("\\,", ".");
			double db = Double.parseDouble(qty);
			Number num = db;
			// intValue truncates toward zero, so the difference is zero only for whole quantities:
			// "3,000" prints as "3", while "2,5" reaches formatter2 as 2.5.
			int in = num.intValue();
			// whole quantities are shown without decimals
			if (db - in == 0) {
				qty = String.valueOf(in);
			} else {
				qty = formatter2.format(db);
			}

			holder.item1.setText(sale.getItemName());
			holder.item2.setText("БР: " + qty);
			holder.item3.setText("Сума: " + sum);
		}
		return v;
	}

}
