/*
 * Renders one row of the promotion details. Each row shows the customer name held in the row's
 * customer code, a line saying which items the promotion covers, and its discount as a percent or
 * as a price. Inflated views are cached in a ViewHolder kept as the row's tag.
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

import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class AllPromosDetailsAdapter extends ArrayAdapter<PriceTable> {

	private ArrayList<PriceTable> entries;
	private Activity activity;

	public AllPromosDetailsAdapter(Activity context, int textViewResourceId,
			ArrayList<PriceTable> values) {
		super(context, textViewResourceId, values);
		entries = values;
		activity = context;
	}

	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public TextView item3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_sale_report_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			// Only the top line gets the theme color, and only when the row is first inflated.
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		PriceTable promo = entries.get(position);
		if (promo != null) {
			holder.item1.setText(promo.getCustCode());
			// The item code already holds a resolved name here: type 2 shows it as is, type 1
			// after a group prefix, and any other type shows a fixed all-items text.
			if(promo.getItemType().equals("2")) {
				holder.item2.setText(promo.getItemCode());
			} else if (promo.getItemType().equals("1")) { //TODO check for group item
				holder.item2.setText("Артикули от група " + promo.getItemCode());
			} else {
				holder.item2.setText("Всички Артикули");
			}
			// Promo type 1 is a percent discount, shown as e.g. "10%"; any other type shows the
			// sales price behind a fixed label.
			if(promo.getPromoType().equals("1")) {
				holder.item3.setText(promo.getPercent()+"%");
			} else {
				holder.item3.setText("Сума: " + promo.getSalesPrice());
			}
		}

		return v;
	}

}
