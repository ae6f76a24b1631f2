package com.galnera.clients;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnera.dbtables.CustTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Adapter that shows each customer's name and address, with a GPS icon when coordinates look
 * numeric.
 */
public class ClientsAdapter extends ArrayAdapter<CustTable> {

	private ArrayList<CustTable> entries;
	private Activity activity;

	// holds the views of one list row
	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public ImageView item3;
		public Button underline;
	}

	public ClientsAdapter(Activity a, int textViewResourceId, ArrayList<CustTable> entries) {
		super(a, textViewResourceId, entries);
		this.entries = entries;
		activity = a;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		CustTable customer = entries.get(position);

		// holder is static representation of the collection of views

		ViewHolder holder = null;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Theme colours are applied only when a row is inflated; recycled rows keep the
			// colours they were created with.
			view = vi.inflate(R.layout.cust_items, null);

			holder = new ViewHolder();
			holder.item1 = (TextView) view.findViewById(R.id.big);
			holder.item2 = (TextView) view.findViewById(R.id.small);
			holder.item3 = (ImageView) view.findViewById(R.id.gps);

			holder.underline = (Button) view.findViewById(R.id.underline);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.underline.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));

			view.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) view.getTag();
		}

		// A null entry leaves a recycled row showing the previous customer's text.
		if (customer != null) {
			// assign text to present
			holder.item1.setText(customer.getName());
			holder.item2.setText(customer.getAddress());

			if (hasValidGPSCoordinates(customer)) {
				holder.item3.setVisibility(View.VISIBLE);
			} else {
				// this way it will not resize and will be transparent
				holder.item3.setVisibility(View.INVISIBLE);
			}

		}

		return view;
	}

	private boolean hasValidGPSCoordinates(CustTable customer) {
		// Requires at least two digits with an optional sign and an optional dot, e.g. "42.69" or
		// "+23" match, "7" and "1.2.3" do not.
		String regEx = "[+-]?\\d+\\.?\\d+";

		// check that the latitude and the longitude are set and in a float format
		return customer.getGps_lat() != null && customer.getGps_lon() != null && customer.getGps_lat().matches(regEx)
				&& customer.getGps_lon().matches(regEx);
	}

}
