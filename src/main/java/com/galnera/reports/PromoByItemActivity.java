/*
 * Shows today's promotions expanded into one row per item name, sorted by name, with pinch
 * gestures to filter the list or reset it. onCreate opens both data sources, stores today's date
 * and starts an unfiltered load. updateList runs loadItems and sortValues on a background thread,
 * then builds the adapter on the UI thread. The lists values and uniqueItems, the filter flags and
 * value are shared state, so every reload must first clear values and uniqueItems and set the
 * flags. Spreading the fingers opens the name dialog, which can lead on to the group dialog, and
 * pinching in clears all filters.
 */
package com.galnera.reports;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.gen.R;
import com.galnera.settings.SettingsActivity;
import com.galnera.utils.Animations;
import com.galnera.utils.DialogUT;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PromoByItemActivity extends ListActivity {
	
	/**
	 * Static reference set in onCreate and returned by getInstance.
	 */
	private static PromoByItemActivity activity;
	
	private PromoByItemAdapter adapter;
	
	private ScaleGestureDetector scaleGestureDetector;
	
	private int pDay, pMonth, pYear;
	
	/**
	 * Raw promos from the database. They are queried only while this list is null or empty, so a
	 * reset after filtering reuses the promos loaded at startup, and the name and group filters
	 * match against them.
	 */
	private List<PriceTable> unfilteredValues = new ArrayList<PriceTable>();
	private List<PriceTable> values = new ArrayList<PriceTable>();
	/**
	 * Item names that already have a row in the current load. The first promo that reaches a name
	 * wins, and later promos for the same name are skipped.
	 */
	private Set<String> uniqueItems = new HashSet<String>();
	
	private boolean isFiltered;
	private boolean filterByName, filterByGroup;
	private boolean loading, closePending;
	
	private AlertDialog.Builder builder;
	/**
	 * Holds the text typed in the name dialog or the group picked in the group dialog, and is read
	 * by the filtered loaders.
	 */
	private String value;
	
	private Context context;
	
	private PriceTableDataSource datasource;
	private InventTableDataSource datasourceIt;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_list);
        activity = this;
        context = this;
        
        scaleGestureDetector = new ScaleGestureDetector(context, new myOnScaleGestureListener());
        
        datasource = new PriceTableDataSource(context);
        datasourceIt = new InventTableDataSource(context);
        
        openDbSources();
        
        setupDateVariables();
        setFilters(false, false);
        updateList(0);
	}
	
	private void setupDateVariables(){
		// The date is captured once here, so a list left open past midnight still queries the day
		// on which it was created.
		Calendar c = Calendar.getInstance();
    	pYear = c.get(Calendar.YEAR);
    	// Calendar.MONTH is zero-based, so March is stored as 2, and the value reaches
    	// getAllCurrentPromos unchanged.
    	pMonth = c.get(Calendar.MONTH);
    	pDay = c.get(Calendar.DAY_OF_MONTH);
	}
	
	private void setFilters(boolean filterByGroup, boolean filterByName){
		this.filterByGroup = filterByGroup;
		this.filterByName = filterByName;
		// Either flag marks the list as filtered.
		if (filterByName || filterByGroup) isFiltered = true;
		else isFiltered = false;
	}
	
	// Updates the list
	private void updateList(int position){
		
		// Loading and sorting run off the UI thread. Only onPostExecute touches views, so the
		// adapter is built there after the background work has filled values.
		new AsyncTask<Void, Void, Void>(){
			
			ProgressDialog dialog;
			
			@Override
			protected void onPreExecute() {
				// Setup dialogs and show the progress dialog
				loading = true;
				dialog = ProgressDialog.show(context, "", "Зареждане на данни. Моля изчакайте...", true);
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				// Do the asynchrounous long tasks here
				loadItems();
				
				// Order the list
		    	sortValues();
		    	
		    	return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// UI operations here
				
				// Dismiss the dialog if need be
		    	if (dialog.isShowing()) dialog.dismiss();
		    	
		    	// Setup the adapter
		    	setupAdapter();
		    	loading = false;
		    	if (closePending) closeDbSources();
			}
			
		}.execute();
	}
	
	// Loads and filters the items as according to the filters that are set
	private void loadItems(){
		if (isFiltered){
			// The name filter is checked before the group filter, but the shown callers never set
			// both flags at once.
			if (filterByName) loadItemsNameFilter();
			else if (filterByGroup) loadItemsGroupFilter();
			else loadItemsNoFilter();
		}else loadItemsNoFilter();
	}
	
	// Adds a copy of the promo for the given item to the values
	private void addAsNewTableToValues(PriceTable promo, String itemName){
		// Copies every promo field but replaces the item code with the item name, so each row is
		// keyed by name. sortValues and onListItemClick rely on that.
		PriceTable pt = new PriceTable();
		
		pt.setPromoName(promo.getPromoName());
		pt.setPromoNum(promo.getPromoNum());
		pt.setPromoRank(promo.getPromoRank());
		pt.setPromoType(promo.getPromoType());
		pt.setCustType(promo.getCustType());
		pt.setCustCode(promo.getCustCode());
		pt.setItemType(promo.getItemType());
		pt.setItemCode(itemName);
		pt.setStartDate(promo.getStartDate());
		pt.setEndDate(promo.getEndDate());
		pt.setPercent(promo.getPercent());
		pt.setSalesPrice(promo.getSalesPrice());
		
		values.add(pt);
	}
	
	// Does not filter the items
	private void loadItemsNoFilter(){
				
		// Gets the values from the DB
		if (unfilteredValues == null || unfilteredValues.isEmpty()) unfilteredValues = datasource.getAllCurrentPromos(pDay, pMonth, pYear);
 			
 		// Expand each promo into the items it applies to
		for (PriceTable promo : unfilteredValues){
			String itemType = promo.getItemType();
			
			// Item type "0" applies the promo to every item name, "1" to the names in the group
			// given by the promo's item code, and "2" to the single item whose id is the item
			// code.
			if (itemType.equals("0")){
				Set<String> items = datasourceIt.getAllUniqueItemNames();
				
				for (String itemName : items){
					// Example: if the first promo is type "0" and a later type "2" promo targets
					// an item that is already added, that item keeps the first promo's row.
					if (!uniqueItems.contains(itemName)){
						uniqueItems.add(itemName);
						addAsNewTableToValues(promo, itemName);
					}
				}
				
			} else if (itemType.equals("1")){
				List<String> items = datasourceIt.getItemNamesForGroup(promo.getItemCode());
				
				for (String itemName : items){
					if (!uniqueItems.contains(itemName)){
						uniqueItems.add(itemName);
						addAsNewTableToValues(promo, itemName);
					}
				}
				
			} else if (itemType.equals("2")){
				String itemName = datasourceIt.getItemNameFromId(promo.getItemCode());
				if (!uniqueItems.contains(itemName)){
					uniqueItems.add(itemName);
					addAsNewTableToValues(promo, itemName);
				}
			}
		}
	}
	
	// The unfiltered rows, one an item with the name in the item code, that the filters pick from
	// by name (the cache itself holds the raw item codes)
	private List<PriceTable> promosByName(){
		loadItemsNoFilter();
		List<PriceTable> byName = new ArrayList<PriceTable>(values);
		values.clear();
		uniqueItems.clear();
		return byName;
	}
	
	private void loadItemsNameFilter(){
		// Keeps the rows whose item name equals the name of an item that matches value.
		List<InventTable> items = datasourceIt.getFilteredItemsByName(value);
		List<PriceTable> promos = promosByName();
		
		for (InventTable it : items){
			// The nested loops cost items times promos comparisons, and uniqueItems still stops a
			// name from being added twice.
			for (PriceTable promo : promos){
				String itemName = promo.getItemCode();
				
				if (itemName.equals(it.getItemName())){
					if (!uniqueItems.contains(itemName)){
						uniqueItems.add(itemName);
						addAsNewTableToValues(promo, itemName);
					}
				}
			}
		}
	}
	
	private void loadItemsGroupFilter(){
		// Uses the same matching as the name filter, but the candidate items come from the group
		// named by value.
		List<InventTable> items = datasourceIt.getFilteredItemsByGroup(value);
		List<PriceTable> promos = promosByName();
		
		for (InventTable it : items){
			for (PriceTable promo : promos){
				String itemName = promo.getItemCode();
				
				if (itemName.equals(it.getItemName())){
					if (!uniqueItems.contains(itemName)){
						uniqueItems.add(itemName);
						addAsNewTableToValues(promo, itemName);
					}
				}
			}
		}
	}
	
	// Sorts the values in the list
	private void sortValues(){
		Collections.sort(values, new Comparator<PriceTable>() {

			@Override
			public int compare(PriceTable object1, PriceTable object2) {
				// Orders rows by item code, which holds the item name after expansion.
				// String.compareTo is case-sensitive, so "Z" sorts before "a".
				return object1.getItemCode().compareTo(object2.getItemCode());
			}
		});
	}
	
	// Setups the array adapter
	private void setupAdapter(){
		adapter = new PromoByItemAdapter(this, android.R.id.list, new ArrayList<PriceTable>(values));
    	
    	// Assign adapters to the UI
        setListAdapter(adapter);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
	    // Pass the event on to the scale gesture detector as well
		super.dispatchTouchEvent(event);
	    // The list gets the event first, so scrolling and clicks keep working. The detector then
	    // sees the same event, and returning true marks every event as consumed.
	    scaleGestureDetector.onTouchEvent(event);  
	    return true;
	}
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Animations.clickAnimation(v);
    	
    	PriceTable pt = adapter.getItem(position);
    	
    	// The full item record is looked up from the row's item code, which holds the item name,
    	// and is passed to the detail screen under the key "InventTable".
    	InventTable it = datasourceIt.getTableForItem(pt.getItemCode());
    	
    	// Switch activity to ViewPromoByItem activity
        Intent intent = new Intent(this, ViewPromoByItemActivity.class);
        intent.putExtra("InventTable", it);
		startActivity(intent);
    } 
    
    private void openDbSources(){
    	datasource.open();
    	// Opens the promo and inventory sources together, and closeDbSources closes the same pair.
    	datasourceIt.open();
    }
    
    private void closeDbSources(){
    	// A load still running keeps the sources open until it ends.
    	if (loading){
    		closePending = true;
    		return;
    	}
    	closePending = false;
    	datasource.close();
    	datasourceIt.close();
    }
    
    @Override
	protected void onResume() {
    	// Reopens the sources that onPause closed, before the activity becomes interactive again.
    	closePending = false;
    	openDbSources();
		super.onResume();
	}
    
    @Override
	protected void onPause() {
		closeDbSources();
		super.onPause();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false keeps the options menu from being shown.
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
		// Returns true for every item, including ones the switch does not match.
		return true;
	}
    
    public class myOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
    	
    	EditText input;
    	
    	@Override
    	public boolean onScale(ScaleGestureDetector detector) {
    		// Returning false tells the detector the event was not handled, so the scale factor
    		// keeps building from the start of the gesture and onScaleEnd sees the whole pinch.
    		return false;
    	}
    	
    	/**
    	 * A final factor below 1 means the fingers moved closer: 0.8 clears the filters and
    	 * reloads, while 1.3 opens the name dialog.
    	 */
    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector){
    		
    		// Pinching in clears the filters, spreading out shows the filter dialog
	        if (detector.getScaleFactor() < 1){
	        	adapter.clear();
    			// uniqueItems must be emptied too, or every name from the last load would be
    			// skipped as already seen and the list would stay empty.
    			uniqueItems.clear();
    			values.clear();
				setFilters(false, false);
	        	updateList(0);
				
	        }else showFilterByNameDialog();
    	}
    	
    	// Shows a dialog to let the user filter by name
        private void showFilterByNameDialog() {
        	builder = new AlertDialog.Builder(context);
        	builder.setTitle("Търсене по име");
			input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			DialogUT.showSoftKeyboard(context, input);
			input.requestFocus();
			builder.setView(input);
			
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
									// Hide the keyboard
									getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									
									// Stored in the outer field so the background load can read
									// it. Choosing the name filter here turns off any group
									// filter.
									value = input.getText().toString();
									
									// Update the list
									adapter.clear();
									uniqueItems.clear();
									values.clear();
									setFilters(false, true);
									updateList(0);
								}
							});
			
			builder.setNeutralButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Hide the keyboard
									getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								}
							});
			
			builder.setNegativeButton("По Група",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Hide the keyboard
									getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									// Closes this dialog through the negative button and opens the
									// group picker in its place.
									showFilterByGroupDialog();
								}
							});
			
			builder.create().show();
        }
        
        // Shows a dialog to let the user filter by group
        private void showFilterByGroupDialog(){
        	final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
			
			// Collect the item groups
	        Set<String> itemGroups = datasourceIt.getAllItemGroups();
	        
	        // Groups appear in the set's iteration order, with no sorting.
	        for (String gr : itemGroups){
	        	arrayAdapter.add(gr);
	        }
	        
	        // Setup the new AlertDialog to be used
	        builder = new AlertDialog.Builder(context);
	        builder.setTitle("Търси по група");
	        
	        // When the item is clicked do the required job
	        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Picking a group applies it at once, with no confirm step.
	                value = arrayAdapter.getItem(which);
	            	
	                // Update the list to reflect the changed filter
	            	adapter.clear();
	            	uniqueItems.clear();
	    			values.clear();
					setFilters(true, false);
	            	updateList(0);
	            }
	        });
	        
	        builder.create().show();
        }
    }
    
    // Added for enabling the click to go back in the first level menu
    @Override
    public void onBackPressed(){
    	// Closes both sources, then finish ends the activity.
    	closeDbSources();
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	if (activity == this){
    		activity = null;
    	}
    	super.onDestroy();
    }

    /**
     * Returns the instance recorded by onCreate.
     */
    public static PromoByItemActivity getInstance(){
    	return activity;
    }
}
