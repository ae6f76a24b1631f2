/*
 * Renders a list of PriceTable rows as one text line each. getView inflates promo_name_items for a
 * fresh row, tints it with the current theme colour and caches its TextView in a ViewHolder tag,
 * then fills the text from label(), which PromoByItemAdapter overrides.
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

/**
 * Shows one row per promotion of PromoByClientActivity: the client name (the cust code of the expanded promotion).
 */
public class PromoByClientAdapter extends ArrayAdapter<PriceTable> {

	/**
	 * Same list object handed to the superclass, so positions here match the rows the adapter
	 * counts.
	 */
	private ArrayList<PriceTable> entries;
	private Activity activity;

	public PromoByClientAdapter(Activity context, int textViewResourceId, ArrayList<PriceTable> values) {
		super(context, textViewResourceId, values);
		this.entries = values;
		this.activity = context;
	}

	public static class ViewHolder {
		public TextView item1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;

		// Only a fresh row is inflated and tinted; a recycled row brings its holder and tint with
		// it, so just the text is reset below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.promo_name_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		PriceTable promo = entries.get(position);
		// A null entry leaves the recycled row's earlier text in place.
		if (promo != null) {
			holder.item1.setText(label(promo));
		}
		return v;
	}

	/** The row's text: the client name. */
	protected String label(PriceTable promo) {
		return promo.getCustCode();
	}
}
