/*
 * Lists the distinct promotion names the price table reports for today's date, and opens a detail
 * screen for the one tapped. onCreate reads the current day, month and year, asks the data source
 * for the unique names, and hands them as a list to the row adapter. A tap passes the chosen name
 * on as the "promoName" extra. The data source is opened in onCreate and again on each resume, and
 * it is closed on each pause.
 */
package com.galnera.reports;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.galnera.dbsources.PriceTableDataSource;
import com.galnera.gen.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class AllPromosActivity extends ListActivity {
	
	private PriceTableDataSource datasource;
	private int cursorPosition = 0;
	private int pYear, pMonth, pDay;
	private AllPromosAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		datasource = new PriceTableDataSource(this);
		datasource.open();
		
		//get current date to compare promo dates to
		Calendar c = Calendar.getInstance();
    	pYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and the value is passed to the query
		// unchanged.
		pMonth = c.get(Calendar.MONTH);
		pDay = c.get(Calendar.DAY_OF_MONTH);
		
		List<String> values;
		Set<String> promos = datasource.getUniquePromos(pDay, pMonth, pYear);
		
		if(promos.size() > 0) {
			// Copying the set fixes the row order as the set's iteration order; an empty set gives
			// an empty list and so an empty screen.
			values = new ArrayList<String>(promos);
		} else { 
			values = new ArrayList<String>();
		}
		
	
		adapter = new AllPromosAdapter(this, android.R.id.list, (ArrayList<String>) values); 
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, final View v, final int position, long id) {
		// Slides the tapped row 280 pixels to the right over 200 ms, as feedback while the next
		// screen starts.
		Animation a = new TranslateAnimation(0,280,0,0);
		a.setDuration(200);
		v.startAnimation(a);
		
		cursorPosition = position;
		String promo = adapter.getItem(cursorPosition);
		
		Intent i = new Intent(this, AllPromosDetailsActivity.class);
		i.putExtra("promoName", promo);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing.
		return false;
	}
	
	@Override
	protected void onResume() {
		datasource.open();
		super.onResume();
	}

	@Override
	protected void onPause() {
		datasource.close();
		super.onPause();
	}
}
