package com.galnera.reports;

import android.app.Activity;

import com.galnera.dbtables.PriceTable;

import java.util.ArrayList;

/**
 * Shows one row per promotion of PromoByItemActivity: the item name (the item code of the expanded
 * promotion), in PromoByClientAdapter's rows.
 */
public class PromoByItemAdapter extends PromoByClientAdapter {

	public PromoByItemAdapter(Activity context, int textViewResourceId, ArrayList<PriceTable> values) {
		super(context, textViewResourceId, values);
	}

	@Override
	protected String label(PriceTable promo) {
		return promo.getItemCode();
	}
}
