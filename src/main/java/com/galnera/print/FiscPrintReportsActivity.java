/*
 * Shows a title in the current theme colour above an expandable list of printer report choices.
 * onCreate builds the header list and the header-to-children map, then passes both to
 * FiscPrintReportsAdapter.
 */
package com.galnera.print;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FiscPrintReportsActivity extends Activity {

	ExpandableListView expListView;
	FiscPrintReportsAdapter listAdapter;
	HashMap<String, List<String>> listDataChild;
	List<String> listDataHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fisc_print_reports);

		TextView title = (TextView) findViewById(R.id.printer_reports_title);
		// Color.parseColor throws IllegalArgumentException if the theme colour string cannot be
		// parsed.
		title.setTextColor(Color.parseColor(ThemeUtils
				.getColor(ThemeUtils.CURRENT_THEME)));

		expListView = (ExpandableListView) findViewById(R.id.exp_list_view);

		// Must run before the adapter is built, because it creates both collections the adapter
		// receives; otherwise they would still be null.
		prepareListData();
		listAdapter = new FiscPrintReportsAdapter(this, listDataHeader,
				listDataChild);

		// setting list adapter
		expListView.setAdapter(listAdapter);
	}

	private void prepareListData() {
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<String>>();

		// Adding header data
		listDataHeader.add("Детайлен");
		listDataHeader.add("Съкратен");
		listDataHeader.add("Други");

		// Adding child data
		List<String> detailed = new ArrayList<String>();
		detailed.add("От номер до номер");
		detailed.add("От дата до дата");

		List<String> shortened = new ArrayList<String>();
		shortened.add("От номер до номер");
		shortened.add("От дата до дата");

		List<String> other = new ArrayList<String>();
		other.add("По оператори");

		// Children are keyed by the header text itself, so headers must stay distinct; a repeated
		// header would replace the earlier group's child list.
		listDataChild.put(listDataHeader.get(0), detailed); // Header, Child
															// data
		listDataChild.put(listDataHeader.get(1), shortened);
		listDataChild.put(listDataHeader.get(2), other);
	}

	protected void goToActivity(Intent intent) {
		this.startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
