/*
 * Shows each sale as a row with customer name, a type label, sales id, date and total, plus a
 * check box, and records which sales ids the user has checked. The activity reads the checked
 * count and the first checked id from here when the user finishes. clearAllChecks forgets the
 * checked ids and redraws the rows; it also sets a flag that unchecks check boxes while rows are
 * being inflated, counting inflated rows against the list size taken in the constructor.
 */
package com.galnera.sales;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnera.dbtables.SalesTable;
import com.galnera.gen.R;
import com.galnera.utils.DateUT;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class SaleLinkChoiceAdapter extends ArrayAdapter<SalesTable> {

	/**
	 * The same list the activity passes in, so rows follow that list by position.
	 */
	private ArrayList<SalesTable> entries;
	private Activity activity;
	private boolean clearAll;
	/**
	 * Static, so shared by every adapter, and reset by each constructor.
	 */
	private static int counter;
	private static int listSize;
	
	/**
	 * Sales ids of checked rows, each held at most once, in the order they were checked.
	 */
	private ArrayList<String> checkedSales;

	public void clearAllChecks() {
		clearAll = true;
		checkedSales.clear();
		notifyDataSetChanged();
	}

	public SaleLinkChoiceAdapter(Activity a, int textViewResourceId,
			ArrayList<SalesTable> entries) {
		super(a, textViewResourceId, entries);
		this.entries = entries;
		this.activity = a;
		counter = 0;
		listSize = entries.size();
		checkedSales = new ArrayList<String>();
	}

	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public CheckBox chBx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.checkbox_item, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.chBx = (CheckBox) v.findViewById(R.id.itemCheckBox);
			// Only newly inflated rows are unchecked here; the flag turns off once counter reaches
			// the list size, for example after 5 inflations for a 5-row list.
			if (clearAll) {
				counter++;
				holder.chBx.setChecked(false);
				if (counter == listSize) {
					clearAll = false;
				}
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final SalesTable sale = entries.get(position);
		if (sale != null) {
			final CheckBox box = holder.chBx;
			// a recycled row shows the check of the sale it now holds
			box.setChecked(checkedSales.contains(sale.getSalesId()));

			// Set on every getView, so a recycled check box always updates the sale now shown in
			// its row.
			holder.chBx.setOnClickListener(new View.OnClickListener() {

				final String salesId = sale.getSalesId();
				
				final CheckBox ch = box;
				
				@Override
				public void onClick(View v) {
					if (ch.isChecked()) {
						// The contains checks keep each id at most once, even if clicks repeat.
						if (!checkedSales.contains(salesId)) {
							checkedSales.add(salesId);
						}
					} else {
						if (checkedSales.contains(salesId)) {
							checkedSales.remove(salesId);
						}
					}
				}
			});

			// Commas become dots before parsing, so "12,50" becomes 12.5; a value that is still
			// not a number makes parseDouble throw.
			String sum = NumberUT.formatPrice(Double.parseDouble(sale.getTotalAmount()
					.replaceAll("\\,", ".")), true);
			String label = getLabelFromSaleType(sale.getSalesType());
			
			holder.item1.setText(sale.getCustName());
			holder.item2.setText(label + sale.getSalesId() + ", " + "Дата: "
					+ DateUT.formatDate(sale.getSalesDate())
					+ ", Сума: " + sum);
		}
		return v;
	}
	
	// return String depending of type of sales doc
	private String getLabelFromSaleType(String type) {
		// The default label covers type "0" and any code not listed below.
		String ret = "Заявка: ";
		if (type.equals("1")) {
			ret = "Връщане: ";
		} else if (type.equals("2")) {
			ret = "Стоков Пр.: ";
		} else if (type.equals("3")) {
			ret = "Фактура: ";
		}
		return ret;
	}

	// number of checked sales for use in main activity
	public int getCheckedSalesSize() {
		return checkedSales != null ? checkedSales.size() : 0;
	}
	
	// first checked sales id for use in main activity
	public String getCheckedSaleSalesId() {
		// Returns the first id in check order.
		return checkedSales != null ? checkedSales.get(0) : "";
	}
}
