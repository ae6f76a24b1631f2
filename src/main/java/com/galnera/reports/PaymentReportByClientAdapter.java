/*
 * Turns PaymentsTable entries into list rows showing the customer name and a total. A ViewHolder
 * is kept in each row's tag, so a recycled row skips inflation and view lookups.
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

import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class PaymentReportByClientAdapter extends ArrayAdapter<PaymentsTable> {

	private ArrayList<PaymentsTable> entries;
	private Activity activity;

	public PaymentReportByClientAdapter(Activity context, int textViewResourceId,
			ArrayList<PaymentsTable> entries) {
		super(context, textViewResourceId, entries);
		this.entries = entries;
		this.activity = context;

	}

	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public TextView item3;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Inflation, lookups and theme colouring only run for a new row; a recycled row reuses its
		// stored holder.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.payment_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		final PaymentsTable payment = entries.get(position);
		if (payment != null) {
			holder.item1.setText(payment.getCustName());
				// When PaymentReportByClientActivity supplies the list, this amount is the client
				// total already formatted with NumberUT.formatPrice, so it is shown as it is.
				holder.item2.setText("Сума общо: " + payment.getPaymentAmount());
		}

		return v;
	}
}
