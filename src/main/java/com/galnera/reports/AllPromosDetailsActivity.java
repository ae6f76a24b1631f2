/*
 * Shows one row per customer that a promotion applies to, for the promotion name passed in the
 * "promoName" extra, with customer and item names resolved from their codes. onCreate loads every
 * price-table row with that name and handles it by customer type. It either rewrites the row's
 * customer and item codes into display names, or expands a group row into one copy per member
 * customer. Everything is collected in values for the adapter. The three data sources are opened
 * in onCreate, reopened on each resume and closed on each pause, and the lookups need them open.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;

import java.util.ArrayList;
import java.util.List;

public class AllPromosDetailsActivity extends ListActivity {
	
	private PriceTableDataSource datasourcePt;
	private CustTableDataSource datasourceCt;
	private InventTableDataSource datasourceIt;
	private AllPromosDetailsAdapter adapter;
	/**
	 * Holds customer names already given a row by a group promo; a name seen once is skipped for
	 * every later group row, even one from another price-table row.
	 */
	private List<String> uniqueNames = new ArrayList<String>();
	private List<PriceTable> values = new ArrayList<PriceTable>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		String promoName = (String) getIntent().getExtras().getSerializable("promoName");
		
		datasourceCt = new CustTableDataSource(this);
		datasourceIt = new InventTableDataSource(this);
		datasourcePt = new PriceTableDataSource(this);
		
		datasourcePt.open();
		datasourceCt.open();
		datasourceIt.open();
		
		List<PriceTable> tables = datasourcePt.getPromoFromName(promoName);
		List<String> names;
		String item, custName, itemName;
		
		// Each row is handled by its customer type; a type other than "0", "1" or "2" adds nothing
		// to the list.
		for (PriceTable promo : tables) {
			//for ALL
			if(promo.getCustType().equals("0")) {
				// The row is changed in place: its code fields now hold display names, which is
				// where the adapter reads them.
				item = getItemName(promo);
				promo.setCustCode("За Всички");
				promo.setItemCode(item);
				values.add(promo);
			
			//for CustCode
			} else if (promo.getCustType().equals("2")) {
				custName = datasourceCt.getCustNameFromNum(promo.getCustCode());
				itemName = getItemName(promo);
				promo.setCustCode(custName);
				promo.setItemCode(itemName);
				values.add(promo);
				
			//for Group promo and create a promo table for every cust
			} else if (promo.getCustType().equals("1")) {
				// A group code expands to its member names; when there is more than one, each new
				// name gets its own copied row.
				names = datasourceCt.getCustNameFromGroup(promo.getCustCode());
				
				if(names.size() > 1) {
					for (String s : names) {
						if (!uniqueNames.contains(s)) {
							uniqueNames.add(s);
							item = getItemName(promo);
							addNewTableToValues(promo, s, item);
						}
					}
				} else {
					// A one-element list prints as "[name]", so stripping the brackets leaves the
					// name; an empty list prints as "[]" and yields an empty name.
					custName = names.toString().replaceAll("\\[", "").replaceAll("\\]", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (!uniqueNames.contains(custName)) {
						uniqueNames.add(custName);
						// The resolved item name is used, as for the other rows.
						item = getItemName(promo);
						addNewTableToValues(promo, custName, item);
					}
				}
			}
		}
		
		adapter = new AllPromosDetailsAdapter(this, android.R.id.list, (ArrayList<PriceTable>) values); 
		setListAdapter(adapter);
		
	}

	/**
	 * Resolves the display name of a row's item by item type: 0 gives a fixed all-items label, 1 a
	 * group name and 2 an item name looked up by code. Any other type gives a fixed missing-item
	 * label.
	 */
	private String getItemName(PriceTable promo) {
		String name;
		//itemtype = all
		if (promo.getItemType().equals("0")) {
			name = "Всички";
			
		//itemtype = group
		} else if (promo.getItemType().equals("1")) {
			name = datasourceIt.getNameForGroup(promo.getItemCode());
			
			//itemType = item id
		} else if (promo.getItemType().equals("2")) {
			name = datasourceIt.getItemNameFromId(promo.getItemCode());
			
		} else {
			name = "Липсва!!!";
		}
		return name;
	}

	/**
	 * Copies every field of the source row but sets the customer and item codes to the given
	 * display names, so the group row stays unchanged and can be copied once per member.
	 */
	private void addNewTableToValues(PriceTable promo, String s, String item) {
		PriceTable pt = new PriceTable();
		pt.setPromoNum(promo.getPromoNum());
		pt.setPromoType(promo.getPromoType());
		pt.setPromoRank(promo.getPromoRank());
		pt.setPromoName(promo.getPromoName());
		pt.setCustType(promo.getCustType());
		pt.setCustCode(s);
		pt.setItemType(promo.getItemType());
		pt.setItemCode(item);
		pt.setStartDate(promo.getStartDate());
		pt.setEndDate(promo.getEndDate());
		pt.setPercent(promo.getPercent());
		pt.setSalesPrice(promo.getSalesPrice());
		values.add(pt);
	}

	private void addNewTableToValues(PriceTable promo, String custName) {
		PriceTable pt = new PriceTable();
		pt.setPromoNum(promo.getPromoNum());
		pt.setPromoName(promo.getPromoName());
		pt.setPromoRank(promo.getPromoRank());
		pt.setPromoType(promo.getPromoType());
		pt.setCustType(promo.getCustType());
		pt.setCustCode(custName);
		pt.setItemType(promo.getItemType());
		pt.setItemCode(promo.getItemCode());
		pt.setStartDate(promo.getStartDate());
		pt.setEndDate(promo.getEndDate());
		pt.setPercent(promo.getPercent());
		pt.setSalesPrice(promo.getSalesPrice());
		values.add(pt);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.all_promos_details, menu);
		return true;
	}

	@Override
	protected void onResume() {
		datasourceCt.open();
		datasourceIt.open();
		datasourcePt.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasourceCt.close();
		datasourceIt.close();
		datasourcePt.close();
		super.onPause();
	}
}
