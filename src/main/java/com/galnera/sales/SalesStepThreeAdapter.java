/*
 * Renders the item catalogue for the third sales step, one row per inventory item. Each row shows
 * the quantity already entered on the current sale, the stock left after that quantity, and the
 * base price with and without VAT. Every bind opens the sales line, inventory sum and return
 * datasources, reads from them and closes them again. Row content also depends on the calling
 * activity (selection, restricted list) and on static fields of SalesStepTwoActivity and
 * MainActivity such as the doc type, price list, requested items and on-hand map.
 */
package com.galnera.sales;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.ReturnTableDataSource;
import com.galnera.dbsources.SalesLineTableDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.gen.R;
import com.galnera.main.MainActivity;
import com.galnera.utils.NumberUT;
import com.galnera.utils.StringUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class SalesStepThreeAdapter extends ArrayAdapter<InventTable> {

	public static class ViewHolder {
		public TextView nameLine;
		public TextView infoLine;
		public TextView infoLineVat;
		public TextView countV;
		public TextView onHandV;
		public TextView onHandLblV;
		public RelativeLayout itemTextLayout;
	}

	private ArrayList<InventTable> entries;
	private SalesStepThreeActivity caller;
	private boolean showOnHand;
	private LinearLayout.LayoutParams onHandParams, itemInfoParams;
	private SalesLineTableDataSource datasourceSlt;
	private InventSumTableDataSource datasourceIS;
	private ReturnTableDataSource datasourceRT;
	/**
	 * Sale whose lines supply the per-item quantities shown in each row.
	 */
	private String saleId;
	/**
	 * Set while binding each row and read only within that same getView call.
	 */
	private boolean restricted;
	private static boolean ISINTERNAL = false;

	public SalesStepThreeAdapter(SalesStepThreeActivity activity,
			int textViewResourceId, ArrayList<InventTable> entries,
			String saleId, boolean showOnHand) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.caller = activity;
		this.saleId = saleId;
		this.showOnHand = showOnHand;

		this.datasourceSlt = new SalesLineTableDataSource(
				activity.getApplicationContext());
		this.datasourceIS = new InventSumTableDataSource(
				activity.getApplicationContext());
		this.datasourceRT = new ReturnTableDataSource(
				activity.getApplicationContext());
	}

	/**
	 * Returns the position rather than an item key, so ids match items only while the list order
	 * stays the same.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) caller
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sales_step_three_items, null);

			holder = new ViewHolder();
			holder.nameLine = (TextView) v.findViewById(R.id.big);
			holder.infoLine = (TextView) v.findViewById(R.id.small);
			holder.infoLineVat = (TextView) v.findViewById(R.id.small2);
			holder.countV = (TextView) v.findViewById(R.id.count);
			holder.onHandV = (TextView) v.findViewById(R.id.onHand);
			holder.onHandLblV = (TextView) v.findViewById(R.id.onHand_lbl);
			holder.itemTextLayout = (RelativeLayout) v
					.findViewById(R.id.itemTextLayout);
			holder.nameLine
					.setTextColor(Color.parseColor(ThemeUtils
							.getColor(ThemeUtils.CURRENT_THEME)));
			holder.countV
					.setTextColor(Color.parseColor(ThemeUtils
							.getColor(ThemeUtils.CURRENT_THEME)));
			holder.onHandV.setTextColor(Color.WHITE);

			// With stock hidden, the stock view collapses to weight 0 and the text block takes
			// weight 8, so the text fills the row. Both params objects are built once and shared
			// by all rows.
			if (!showOnHand) {
				setOnHandLayoutParams();
				setItemInfoLineParams();

				holder.onHandV.setVisibility(View.GONE);
				holder.onHandV.setLayoutParams(onHandParams);
				holder.itemTextLayout.setLayoutParams(itemInfoParams);
			}

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (entries.size() > 0) {
			final InventTable item = entries.get(position);
			if (item != null) {
				datasourceIS.open();
				datasourceSlt.open();
				datasourceRT.open();

				String selectedItemId = caller.getItemIdOfSelection();

				final String itemId = item.getItemId();
				// Background priority: the caller's selected item is gray, items listed in
				// SalesStepTwoActivity.reqInventItems are dark gray, and all others use the theme
				// background.
				if (itemId.equals(selectedItemId)) {
					v.setBackgroundColor(Color.GRAY);
				} else {
					if (reqInventItemsContains(itemId)) {
						v.setBackgroundColor(Color.DKGRAY);
					} else {
						v.setBackgroundColor(Color
								.parseColor(ThemeUtils
										.getColor(ThemeUtils.THEME_BACKGROUND)));
					}

				}
				final String qty = datasourceSlt
						.getQtyForItem(saleId, item.getItemId()).replaceAll(
								"\\,", ".");

				String onHand = getOnHand(itemId);

				// Both values are parsed after commas become points; a blank or non-numeric string
				// throws NumberFormatException.
				double qtyNum = Double.parseDouble(qty);
				double onHandNum = Double.parseDouble(onHand) ;
				
				
				String qtyStr = getQtyString(qtyNum);
				String onHandStr;
				if (ISINTERNAL) {
					 onHandStr = getOnHandString(onHandNum, 0);
				} else {
					 // Non-internal rows show the stock left after this sale's quantity; for
					 // example, 10 on hand with 3 entered shows 7.
					 onHandStr = getOnHandString(onHandNum, qtyNum);
				}

				String bsp = getBasePrice(item.getBasePrice(), itemId)
						.replaceAll("\\,", ".");
				double base = 0;
				double vatPrice = 0;

				// A price that fails StringUT.validate leaves base and VAT at 0, draws them in red
				// and reports the item to the caller as restricted.
				if (StringUT.validate(bsp)) {
					restricted = false;
					base = Double.parseDouble(bsp);
					vatPrice = NumberUT.round(base * MainActivity.TAX, 2);
				} else {
					restricted = true;
					caller.addToRestrictedList(itemId);
				}

				CharSequence basePriceSeq, vatPriceSeq, infoLine, infoLineVat;

				if (restricted) {
					basePriceSeq = StringUT.color(Color.RED,
							NumberUT.formatPrice(base, true));
					vatPriceSeq = StringUT.color(Color.RED,
							NumberUT.formatPrice(vatPrice, true));
				} else {
					basePriceSeq = StringUT.color(Color.WHITE,
							NumberUT.formatPrice(base, true));
					vatPriceSeq = StringUT.color(Color.WHITE,
							NumberUT.formatPrice(vatPrice, true));
				}

				infoLine = StringUT.italic(itemId, ", ", "БЦ: ", basePriceSeq,
						" лв. ");
				infoLineVat = StringUT.italic("Цена с ДДС: ", vatPriceSeq,
						" лв.");

				holder.nameLine.setText(item.getItemName());
				holder.infoLine.setText(infoLine);
				holder.infoLineVat.setText(infoLineVat);

				// Stock appears only in ISEXVAN mode, and then only as setOnHandString allows;
				// otherwise the value and label are hidden. A quantity of "", "0" or "0.0" leaves
				// the count blank.
				if (MainActivity.ISEXVAN) {
					if (qty == null || qty.equals("") || qty.equals("0")
							|| qty.equals("0.0")) {
						holder.countV.setText("");
						setOnHandString(holder, onHandStr);
					} else {
						holder.countV.setText(qtyStr);
						setOnHandString(holder, onHandStr);
					}
				} else {
					if (qty == null || qty.equals("") || qty.equals("0")
							|| qty.equals("0.0")) {
						holder.countV.setText("");
					} else {
						holder.countV.setText(qtyStr);
					}
					holder.onHandV.setVisibility(View.INVISIBLE);

					// The label may be absent from the inflated layout, hence the null check.
					if (holder.onHandLblV != null) {
						holder.onHandLblV.setVisibility(View.INVISIBLE);
					}
				}
				 
			}

			datasourceIS.close();
			datasourceSlt.close();
			datasourceRT.close();
		}

		return v;
	}

	private boolean reqInventItemsContains(String itemId) {
		return SalesStepTwoActivity.reqInventItems != null
				&& SalesStepTwoActivity.reqInventItems.contains(itemId);
	}

	private void setOnHandLayoutParams() {
		if (onHandParams == null) {
			onHandParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		}
	}

	private void setItemInfoLineParams() {
		if (itemInfoParams == null) {
			itemInfoParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 8);
		}
	}

	/**
	 * Internal orders (doc type "0") in ISEXVAN mode read stock from the prefetched
	 * orderOnHandItems map. All other cases sum the inventory table for the item.
	 */
	private String getOnHand(String itemId) {
		if (SalesStepTwoActivity.docTypeCode != null
				&& SalesStepTwoActivity.docTypeCode.equals("0")
				&& ISINTERNAL
				&& MainActivity.ISEXVAN) {
			return getOnHandFromInternalOrderOnHandList(itemId);
		} else {
			return datasourceIS.getSumOfQtyForItem(itemId).replaceAll("\\,",".");
		}
	}

	/*
	 * Retrieves OnHand Value from orderOnHandItems HashMap<String, String>
	 * while waiting via Thread.sleep once per second no more than 3 times
	 * 
	 * Usage prepared only for INTERNAL ORDERS
	 */
	private String getOnHandFromInternalOrderOnHandList(String itemId) {
		
		String onHand = "0";
		int waits = 0;

		// Blocks the calling thread, which from getView is the UI thread, for up to three
		// one-second sleeps while the map is null or empty. An interrupted sleep is not counted,
		// so the loop tries again.
		while (SalesStepTwoActivity.orderOnHandItems == null
				|| SalesStepTwoActivity.orderOnHandItems.size() == 0) {
			if (waits != 3) {
				try {
					Thread.sleep(1000);
					Log.i("PFL", "thread sleep 1 second");
					waits++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				onHand = "0";
				break;
			}
		}
		
		// If the map is still empty or lacks the item, the result stays "0".
		if (SalesStepTwoActivity.orderOnHandItems != null 
				&& SalesStepTwoActivity.orderOnHandItems.containsKey(itemId)) {
			
			onHand = SalesStepTwoActivity.orderOnHandItems.get(itemId);
		}
		
		return onHand;
	}

	/**
	 * For returns (doc type "1") the first field of the return table's data wins, with the base
	 * price as fallback. Otherwise a non-empty price list is consulted, and an id containing a dot
	 * is looked up by its part before the first dot, so "1001.2" uses the entry for "1001". Price
	 * list values are returned as stored; the caller converts commas afterwards.
	 */
	private String getBasePrice(String basePrice, String itemId) {
		String price;
		if (SalesStepTwoActivity.docTypeCode != null
				&& SalesStepTwoActivity.docTypeCode.equals("1")) {
			String[] data = datasourceRT.getDataForItemId(itemId);
			if (data[0] != null) {
				price = data[0];
			} else {
				price = basePrice.replaceAll("\\,", ".");
			}
		} else {

			if (SalesStepTwoActivity.priceListItems != null 
					&& SalesStepTwoActivity.priceListItems.size() > 0) {

				if (itemId.contains(".")) {
					String[] part = itemId.split("\\.");
					price = SalesStepTwoActivity.priceListItems.get(part[0]);
					if (price == null) {
						price = basePrice.replaceAll("\\,", ".");
					}
				} else {
					price = SalesStepTwoActivity.priceListItems.get(itemId);
					if (price == null) {
						price = basePrice.replaceAll("\\,", ".");
					}
				}
			} else {// doc type is else or Price List not exists

				price = basePrice.replaceAll("\\,", ".");
			}
		}
		return price;
	}

	private String getQtyString(double qtyNum) {
		int qtyInt = (int) qtyNum;
		String qtyStr;

		if (MainActivity.decimalBaseUnit != null
				&& MainActivity.decimalBaseUnit.equals("0")) {
			qtyStr = String.valueOf(qtyInt);
		} else {
			qtyStr = NumberUT.formatQty(qtyNum);
		}
		return qtyStr;
	}

	/**
	 * Subtracts the entered quantity before formatting. With decimalBaseUnit "0" the result is
	 * truncated toward zero, so 7.6 shows 7 and -0.5 shows 0.
	 */
	private String getOnHandString(double onHandNum, double qtyNum) {
		double onHandD = onHandNum - qtyNum;
		int onHandI = (int) onHandD;

		String onHand;
		if (MainActivity.decimalBaseUnit != null
				&& MainActivity.decimalBaseUnit.equals("0")) {
			onHand = String.valueOf(onHandI);
		} else {
			onHand = NumberUT.formatQty(onHandD);
		}
		return onHand;
	}

	private void setOnHandString(ViewHolder holder, String onHandStr) {
		// Stock is hidden only when inventory is not used and the order is not internal; otherwise
		// the value and its label are shown.
		if (!SalesStepTwoActivity.usesInventory && !ISINTERNAL) {
			holder.onHandV.setVisibility(View.INVISIBLE);
			if (holder.onHandLblV != null) {
				holder.onHandLblV.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.onHandV.setVisibility(View.VISIBLE);
			holder.onHandV.setText(onHandStr);
			if (holder.onHandLblV != null) {
				holder.onHandLblV.setVisibility(View.VISIBLE);
			}
		}
	}

}
