/*
 * Builds one row per promo name for the promo list. It inflates the promo-name layout once per new
 * row and caches its text view in a ViewHolder stored as the row's tag, so recycled rows skip the
 * view lookup.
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

import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class AllPromosAdapter extends ArrayAdapter<String> {

	private ArrayList<String> entries;
	private Activity activity;

	public AllPromosAdapter(Activity context, int textViewResourceId, ArrayList<String> values) {
		// getView is overridden, so rows come from the promo-name layout, not from the resource id
		// passed here.
		super(context, textViewResourceId, values);
		this.entries = values;
		this.activity = context;

	}
	
	public static class ViewHolder{
		public TextView item1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView; 
		final ViewHolder holder;
		
		if (v == null) {
			LayoutInflater vi =
				(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.promo_name_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView)v.findViewById(R.id.big);
			// The theme color is set only at inflation; a recycled row already carries it.
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			v.setTag(holder);
			
		}else{
			holder = (ViewHolder)v.getTag();
		}
		
		String promo = entries.get(position);
		// A null entry leaves the text unset, so a recycled row keeps its earlier text.
		if (promo != null) {
			holder.item1.setText(promo);
		}
		return v;
	}
}
