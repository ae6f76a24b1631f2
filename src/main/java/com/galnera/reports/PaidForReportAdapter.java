/*
 * Turns each PaymentTransTable entry into one row of the paid-for report. Rows come from
 * paidfor_report_items. A ViewHolder is kept in each row's tag, so a recycled row skips inflation
 * and view lookups.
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

import com.galnera.dbtables.PaymentTransTable;
import com.galnera.gen.R;
import com.galnera.utils.DateUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class PaidForReportAdapter extends ArrayAdapter<PaymentTransTable> {

	/**
	 * This is the same list passed to the superclass, so getView reads from the list the adapter
	 * counts.
	 */
	private ArrayList<PaymentTransTable> entries;
	private Activity activity;

	public PaidForReportAdapter(Activity context, int textViewResourceId,
			ArrayList<PaymentTransTable> entries) {
		super(context, textViewResourceId, entries);
		this.entries = entries;
		this.activity = context;

	}

	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public TextView item3;
		public TextView item4;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Inflation and lookups only run for a new row. The theme colour is applied here once, so
		// a recycled row keeps the colour it was created with.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.paidfor_report_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);
			holder.item4 = (TextView) v.findViewById(R.id.small2);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		final PaymentTransTable payment = entries.get(position);
		// replaceAll takes a regex, so the dot is escaped. For example "12.50" becomes "12,50".
		String payAm = payment.getPaymentAmount().replaceAll("\\.", ",");
		if (payment != null) {
			holder.item1.setText(payment.getCustName());
			// The number shown here comes from getIsExported, and the date is formatted through
			// DateUT.
			holder.item2.setText("№: " + payment.getIsExported() + ",  Платено: "
					+ DateUT.formatDate(payment.getPaymentDate()));
			holder.item3.setText("Сума: " + payAm);
			holder.item4.setText("Плащане №: " + payment.getPaymentId());

		}

		return v;
	}
}
