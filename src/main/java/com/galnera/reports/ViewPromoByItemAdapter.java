/*
 * Renders one row per promotion copy, showing which customers it covers, its validity period, and
 * either its fixed price or its discount. Text views are found once per inflated row and cached in
 * a ViewHolder set as the row's tag, so recycled rows reuse them. The entries come from
 * ViewPromoByItemActivity, where the customer code already holds a customer name.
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
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class ViewPromoByItemAdapter extends ArrayAdapter<PriceTable> {

	public static class ViewHolder {

		public TextView item1;
		public TextView item2;
		public TextView item3;
	}

	private ArrayList<PriceTable> entries;
	private Activity activity;

	public ViewPromoByItemAdapter(Activity activity, int textViewResourceId,
			ArrayList<PriceTable> entries) {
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
			v = vi.inflate(R.layout.payment_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			// The theme colour is applied only at inflation; recycled rows keep it.
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		PriceTable promo = entries.get(position);
		if (promo != null) {
			String type = promo.getCustType();

			// Customer type 2 shows the stored code alone, type 1 shows a group label before it,
			// and any other value is shown as all customers.
			if (type.equals("2")) {
				holder.item1.setText(promo.getCustCode());
			} else if (type.equals("1")) {
				holder.item1.setText("Клиенти от група: " + promo.getCustCode());
			} else {
				holder.item1.setText("Всички клиенти");
			}

			holder.item2.setText("От: " + promo.getStartDate() + ",  До: "
					+ promo.getEndDate());
			// Promo type 1 (as the sales price it) is a percentage; any other type carries a fixed
			// price stored with a decimal comma, which is switched to a point so parseDouble
			// accepts it, so "7,90" becomes 7.9.
			if (!promo.getPromoType().equals("1")) { // absolute price
				double price = Double.parseDouble(promo.getSalesPrice()
						.replaceAll("\\,", "."));
				holder.item3.setText("Цена: " + NumberUT.formatPrice(price, true) + " лв.");
			} else { // percentage
				holder.item3.setText("Отстъпка: "
						+ promo.getPercent() + " %");
			}
		}
		return v;
	}

}
