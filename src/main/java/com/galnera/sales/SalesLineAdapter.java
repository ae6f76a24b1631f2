/*
 * Renders each sales line as a summary_items row: the item name, then a styled info line with
 * quantity, unit price, discount percent and line amounts with and without VAT. Numbers are parsed
 * from strings after commas become points, and VAT values are the plain values multiplied by
 * MainActivity.TAX. For return documents the unit price comes from the return table. The doc type
 * and internal flag are read from static fields of SalesStepTwoActivity.
 */
package com.galnera.sales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbtables.SalesLineTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class SalesLineAdapter extends ArrayAdapter<SalesLineTable> {

	private static final String DOC_RETURN = "1";
	public static class ViewHolder {
		public TextView item1;
		public TextView item2;
		public TextView item3;
	}

	private ArrayList<SalesLineTable> entries;
	private Activity activity;
	/**
	 * Resolved once per adapter, so a theme change only reaches adapters created afterwards.
	 */
	private int themeColor = Color.parseColor(ThemeUtils
			.getColor(ThemeUtils.CURRENT_THEME));
	private ReturnTableDataSource datasourceRT;
	private static boolean ISINTERNAL = false;

	public SalesLineAdapter(Activity activity, int textViewResourceId,
			ArrayList<SalesLineTable> entries) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.activity = activity;
		this.datasourceRT = new ReturnTableDataSource(activity);
		// The flag is static, so every instance shares the value read by the most recent
		// constructor.
		ISINTERNAL = SalesStepTwoActivity.ISINTERNAL;
	}

	private CharSequence normal(CharSequence... content) {
		return StringUT.normal(content);
	}

	private CharSequence bold(CharSequence... content) {
		return StringUT.bold(content);
	}

	private CharSequence italic(CharSequence... content) {
		return StringUT.italic(content);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.summary_items, null);

			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(themeColor);
			holder.item2 = (TextView) v.findViewById(R.id.small);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		SalesLineTable item = entries.get(position);
		if (item != null) {
			CharSequence infoLine, sum, sumWithVAT;

			// A price such as "12,50" becomes 12.50. A non-numeric string makes parseDouble throw
			// NumberFormatException.
			double slP = Double.parseDouble(item.getSalesPrice().replaceAll(
					"\\,", "."));
			if (SalesStepTwoActivity.docTypeCode != null
					&& SalesStepTwoActivity.docTypeCode.equals(DOC_RETURN))
				slP = getPriceForReturn(item);
			double slPwithVAT = slP * MainActivity.TAX;

			double qtyNum = Double.parseDouble(item.getQty().replaceAll(
					"\\,", "."));
			double per1 = 0;
			// The cast truncates toward zero, so 2.7 shows as 2 when decimalBaseUnit is "0".
			int qtyInt = (int) qtyNum;
			
			// A value such as "5%" becomes 5.0; without a valid percent the row shows 0.0.
			if (StringUT.validate(item.getPercent1()))
				per1 = Double.parseDouble(item.getPercent1().replace("%", ""));

			String qtyStr;
			if (MainActivity.decimalBaseUnit != null
					&& MainActivity.decimalBaseUnit.equals("0")) {
				qtyStr = String.valueOf(qtyInt);
			} else {
				qtyStr = NumberUT.formatQty(qtyNum);
			}
			
			if (SalesStepTwoActivity.docTypeCode != null) {
				// Internal orders show "--" for both amounts. Every other case, including an unset
				// doc type, shows the line amount and that amount times TAX.
				if (ISINTERNAL) {
					// When Internal Order
					sum = "--";
					sumWithVAT = "--";
				} else {
					double amount = Double.parseDouble(item.getLineAmount().replaceAll("\\,","."));
					double amountWithVAT = amount * MainActivity.TAX;
					sum = NumberUT.formatPrice(amount, true);
					sumWithVAT = NumberUT.formatPrice(amountWithVAT, true);
				}
			} else {
				// Doc. Type not filled
				double amount = Double.parseDouble(item.getLineAmount()
						.replaceAll("\\,", "."));
				double amountWithVAT = amount * MainActivity.TAX;
				sum = NumberUT.formatPrice(amount, true);
				sumWithVAT = NumberUT.formatPrice(amountWithVAT, true);
			}

			infoLine = italic(
					normal("Бр: "), bold(qtyStr), // items count
					normal("  Ед.Ц.: "), bold(NumberUT.formatPrice(slP, true)), // sale price
																	// without
																	// VAT
					normal("  %: "), bold(String.valueOf(per1)), // per1
					normal("  Сума: "), bold(sum), // amount
					normal("  Ед.Ц. с ДДС: "), bold(NumberUT.formatPrice(slPwithVAT, true)), // sale price with VAT
					normal(" Сума с ДДС:  "),
					bold(sumWithVAT) // amount with VAT
					);

			holder.item1.setText(item.getItemName());
			holder.item2.setText(infoLine);
		}

		return v;
	}

	/**
	 * Opens and closes the return datasource on every call, so each bound row of a return costs
	 * one open/close. The stored price is used only when the table has data and the price is
	 * non-zero. Otherwise the line's own price is used: a stored 0 with a sales price of "4,20"
	 * gives 4.20.
	 */
	private double getPriceForReturn(SalesLineTable slt) {
		datasourceRT.open();
		double saleP;

		if (datasourceRT.dataExists()) {
			saleP = datasourceRT.getPriceForItemId(slt.getItemId());
			if (saleP == 0)
				saleP = Double.parseDouble(slt.getSalesPrice().replaceAll(
						"\\,", "."));
		} else
			saleP = Double.parseDouble(slt.getSalesPrice().replaceAll("\\,",
					"."));

		datasourceRT.close();

		return saleP;
	}
}
