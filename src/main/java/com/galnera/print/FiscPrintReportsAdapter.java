/*
 * The expandable list behind the fiscal report screen. Groups are the header strings in order, and
 * each group's children are the list stored under that header in the map. getChildView binds a
 * click that builds the request for FiscPrintReportDetailsActivity from the two positions alone,
 * using getReportType, and passes it to the hosting activity's goToActivity.
 */
package com.galnera.print;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galnera.dbtables.PrinterSettings;

import java.util.HashMap;
import java.util.List;

/**
 * The fiscal memory report groups (detailed, short, other) and their report kinds. A tap on a kind
 * opens FiscPrintReportDetailsActivity with the report type and whether it runs by date.
 */
public class FiscPrintReportsAdapter extends BaseExpandableListAdapter {

	private FiscPrintReportsActivity activity;
	private List<String> headers;
	/**
	 * Every header must be a key here: the child count and child lookups read the map without a
	 * null check.
	 */
	private HashMap<String, List<String>> children;

	public FiscPrintReportsAdapter(FiscPrintReportsActivity activity,
			List<String> headers, HashMap<String, List<String>> children) {
		this.activity = activity;
		this.headers = headers;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(headers.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText((String) getChild(groupPosition, childPosition));
		// A fresh listener is set each time the view is bound, so a recycled row always opens the
		// report for its current positions.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, FiscPrintReportDetailsActivity.class);
				// The second child of every group, index 1, is flagged as date-based, including in
				// the last group.
				intent.putExtra("isDate", childPosition == 1);
				intent.putExtra("type", getReportType(groupPosition, childPosition));
				activity.goToActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Detailed and short reports run by number (first child) or by date (second child); the other
	 * group holds the operators report.
	 */
	private int getReportType(int groupPosition, int childPosition) {
		// Only child index 1 counts as by date; index 0 or any other index is treated as by
		// number.
		boolean byDate = childPosition == 1;
		switch (groupPosition) {
		case 0:
			// For example, group 0 with child 1 gives FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE,
			// and group 0 with child 0 gives the BYNUM variant.
			return byDate ? PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYDATE
					: PrinterSettings.FISC_REPORT_FISCAL_MEMORY_DETAILED_BYNUM;
		case 1:
			return byDate ? PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYDATE
					: PrinterSettings.FISC_REPORT_FISCAL_MEMORY_SHORT_BYNUM;
		// Group 2 and any later group map to the operators report whatever the child position.
		default:
			return PrinterSettings.FISC_REPORT_OPERATORS;
		}
	}
}
