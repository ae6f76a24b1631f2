/*
 * Binds a list of customer records to rows of the cust_items layout, reusing recycled rows through
 * a ViewHolder kept in the view tag. Each row shows the customer name in the current theme colour,
 * then a second line with the Bulstat and an address, and hides the GPS icon.
 */
package com.galnera.sales;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class SalesClientsAdapter extends ArrayAdapter<CustTable> {

	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public ImageView item3;
	}

	private ArrayList<CustTable> entries;
	private Activity activity;

	public SalesClientsAdapter(Activity activity, int textViewResourceId,
			ArrayList<CustTable> entries) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.cust_items, null);

			holder = new ViewHolder();
			holder.item1 = (TextView) v
					.findViewById(R.id.big);
			holder.item2 = (TextView) v
					.findViewById(R.id.small);
			holder.item3 = (ImageView) v
					.findViewById(R.id.gps);
			// The theme colour is applied only when a row is first inflated; recycled rows keep
			// the colour they were given then.
			holder.item1.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		CustTable item = entries.get(position);
		String adr = item.getAddress();
		
		// The invoice address replaces the address when it is null, empty, only whitespace, or a
		// single run with no whitespace at all. For example "Sofia" is replaced, while "ul.
		// Vitosha 1" is kept.
		if (adr == null || adr.equals("") || adr.matches("\\S+") || adr.matches("\\s+")) {
			// Fall back to the invoice address
			adr = item.getInvoiceAddress();		
		}
		
		if (item != null) {
			holder.item1.setText(item.getName());
			holder.item2.setText(item.getBulstat() + ", " + adr);
			holder.item3.setVisibility(View.INVISIBLE);
		}

		return v;
	}
}
