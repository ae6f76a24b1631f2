/*
 * Builds an inventory summary once in onCreate. It adds one row per unique item with its summed
 * quantity and its name, then one row per returned item. Returned rows carry batch id "xx" and the
 * others an empty batch id, which is what tells the two kinds apart in the data. The list is not
 * rebuilt on resume, because onResume and onPause only open and close the two data sources.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galnera.dbsources.InventSumTableDataSource;
import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbtables.InventSumTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.ThemeUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportInventoryActivity extends ListActivity {
	
	/**
	 * Static reference set in onCreate and returned by getInstance.
	 */
	static ReportInventoryActivity inventoryRepAc;
	
	private InventSumTableDataSource datasource;
	private InventTableDataSource datasourceIt;
	private ReportInventoryAdapter adapter;

	DecimalFormat formatter = new DecimalFormat();
	DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_list);
		inventoryRepAc = this;
		
		// Initialise the datasources
		datasource = new InventSumTableDataSource(this);
		datasourceIt = new InventTableDataSource(this);
		
		// Both sources must be open before the queries below run, and onResume opens them again
		// after onCreate.
		datasource.open();
		datasourceIt.open();
		
		// Get the list of unique items from the DB
		Set<String> items = datasource.getUniqueItems();
		Set<String> returnedItems = datasource.getUniqueReturnedItems();
		
		// Create the list that will be used for adding the items
		List<InventSumTable> values = new ArrayList<InventSumTable>();
		
		// Iterate through the list of unique items and get the sum of their quantity
		// Add the data to the values list
		if (items.size() > 0){
			// Each item costs its own quantity query and its own name lookup.
			for (String itemId : items){
				String qtySum = datasource.getSumOfQtyForItem(itemId);
				String itemName = datasourceIt.getItemNameFromId(itemId);
				
				// When the full id has no name and contains a dot, the part before the first dot
				// is tried, so "1234.5" falls back to "1234".
				if (itemName == null || itemName.equals("")){
					if (itemId.contains(".")){
						// split takes a regular expression, so the dot is escaped, since an
						// unescaped "." would match every character.
						String[] id = itemId.split("\\.");
						itemName = datasourceIt.getItemNameFromId(id[0]);
					}
				}
				
				// Generate a new table object to add the data to
		    	InventSumTable ist = new InventSumTable();
		    	
		    	ist.setItemId(itemId);
		    	// setIsEmpty receives the item name, which can still be null or empty when neither
		    	// id matched.
		    	ist.setIsEmpty(itemName);
		    	// An empty batch id marks a regular row.
		    	ist.setBatchId("");
		    	ist.setInventOnHand(qtySum);
		    	
		    	// Add the data to the values list
				values.add(ist);    	
			}
		}
		
		if (returnedItems.size() > 0){
			for (String itemId : returnedItems){
				String qtySum = datasource.getSumOfQtyForReturnedItem(itemId);
				String itemName = "";
				
				// For returned items the prefix is used whenever the id has a dot, without first
				// trying the full id.
				if (itemId.contains(".")){
					String[] id = itemId.split("\\.");
					itemName = datasourceIt.getItemNameFromId(id[0]);
				} else itemName = datasourceIt.getItemNameFromId(itemId);
				
				// Generate a new table object to add the data to
		    	InventSumTable ist = new InventSumTable();
		    	
		    	ist.setItemId(itemId);
		    	ist.setIsEmpty(itemName);
		    	// The batch id "xx" marks the row as a returned item.
		    	ist.setBatchId("xx");
		    	ist.setInventOnHand(qtySum);
		    	
		    	// Add the data to the values list
				values.add(ist);    	
			}
		}
		
		// The cast holds because values was created as an ArrayList above.
		adapter = new ReportInventoryAdapter(this, android.R.id.list, (ArrayList<InventSumTable>) values);
    	
    	// Assign adapters to the UI
        setListAdapter(adapter);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent1 = new Intent(this, SettingsActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		datasource.open();
		datasourceIt.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Closes both sources when the activity leaves the foreground, and onResume reopens them.
		datasource.close();
		datasourceIt.close();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (inventoryRepAc == this) {
			inventoryRepAc = null;
		}
		super.onDestroy();
	}

	public static ReportInventoryActivity getInstance(){
		return inventoryRepAc;
	}
	
	// Added for enabling the click to go back in the first level menu
    @Override
    public void onBackPressed(){
    	// Finishes without closing the sources here, because onPause does that.
    	finish();
    }
}
