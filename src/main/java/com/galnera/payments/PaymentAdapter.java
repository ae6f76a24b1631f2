/*
 * Binds payment records to list rows, showing the customer name in the current theme color, an
 * invoice label, the formatted amount and the due date. Rows are recycled through a holder kept in
 * the view tag. Each bind opens the sales data source, looks up the sales id for the payment's
 * invoice id and closes it again, falling back to the invoice id when the lookup returns null.
 */
package com.galnera.payments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnera.dbsources.SalesTableDataSource;
import com.galnera.dbtables.PaymentsTable;
import com.galnera.gen.R;
import com.galnera.utils.NumberUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class PaymentAdapter extends ArrayAdapter<PaymentsTable> {

	private ArrayList<PaymentsTable> entries;
	private Activity activity;
	private SalesTableDataSource datasourceST;
	private String custName;

	/**
	 * Caches the four text views of an inflated row so recycled rows skip the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public TextView item3;
		public TextView item4;
	}

	public PaymentAdapter(Activity context, int textViewResourceId,
			ArrayList<PaymentsTable> entries) {
		super(context, textViewResourceId, entries);
		this.entries = entries;
		activity = context;
		datasourceST = new SalesTableDataSource(context.getApplicationContext());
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
			holder.item1.setTextColor(Color.parseColor(ThemeUtils
					.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.sumInv);
			holder.item4 = (TextView) v.findViewById(R.id.small2);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		PaymentsTable payment = entries.get(position);
		// The stored amount text may use a comma as its decimal separator, so "12,50" becomes
		// "12.50" and parses to 12.5.
		String payAm = payment.getPaymentAmount().replaceAll("\\,", ".");
		double paymentAm = Double.parseDouble(payAm);
		custName = payment.getCustName();
		datasourceST.open();
		String salesId = datasourceST.getSalesIdFromInvoiceId(payment
				.getInvoiceId());
		datasourceST.close();
		if (salesId == null)
			salesId = payment.getInvoiceId();
		// Nothing is set for a zero amount, so a recycled row keeps the text from the record it
		// showed before.
		if (payment != null
				&& paymentAm != 0) {
			holder.item1.setText(custName);
			holder.item2.setText("Фак: " + salesId + ", Дата: "
					+ payment.getInvoiceDate());
			holder.item3.setText("Сума: "
					+ NumberUT.formatPrice(paymentAm, true));
			holder.item4.setText("Падеж: " + payment.getDueDate());
		}
		return v;
	}

}
