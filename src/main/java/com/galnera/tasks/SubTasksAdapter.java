/*
 * Binds each task line of the task held by SubTasksActivity into a list row. The constructor reads
 * that task once and parses its type, and that type then drives everything in getView: whether an
 * item data source is opened, how getDescription labels the row, and whether setCheckValueToItem
 * writes a status text. Both data sources are opened at the start of every getView call and closed
 * before it returns. getDescription reads datasourceIT, so it may only run inside that window.
 * Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.galnera.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnera.dbsources.InventTableDataSource;
import com.galnera.dbsources.TaskLineTableDataSource;
import com.galnera.dbtables.TaskLineTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

public class SubTasksAdapter extends ArrayAdapter<TaskLineTable> {
	private ArrayList<TaskLineTable> entries;
	public static class ViewHolder{
		public TextView item1;
		public TextView item2;
		public TextView item3;
		public ImageView item4;
	}
	private Activity activity;
	private TaskTable taskGlobal;
	private TaskLineTableDataSource datasourceTL;
	private InventTableDataSource datasourceIT;
	private int taskType;
	
	/**
	 * The Activity must be a SubTasksActivity, or the cast throws ClassCastException. Its task
	 * type must be a numeric string, or parseInt throws NumberFormatException.
	 */
	public SubTasksAdapter(Activity a, int textViewResourceId, ArrayList<TaskLineTable> entries) {
		super(a, textViewResourceId, entries);
		this.entries = entries;
		activity = a;
		
		SubTasksActivity sta = (SubTasksActivity)a;
		taskGlobal = sta.getTaskGlobal();
		taskType = Integer.parseInt(taskGlobal.getType());
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		Context context = parent.getContext(); 
		datasourceTL = new TaskLineTableDataSource(context);
		datasourceTL.open();
		// The item source is opened only for types with an item relation, and the same test guards
		// the close at the end, so the open and close stay paired.
		if(TaskLineTable.hasItemRelation(taskType))
		{
			datasourceIT = new InventTableDataSource(context);
			datasourceIT.open();  
		}
		
		// A row is inflated only when no recycled view is offered. The holder caches the four
		// child views and applies the theme text colours once, so reused rows keep those colours.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.task_items, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(R.id.big);
			holder.item1.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item2 = (TextView) v.findViewById(R.id.small);
			holder.item3 = (TextView) v.findViewById(R.id.priority);
			holder.item3.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.item4 = (ImageView) v.findViewById(R.id.icon_done);
			v.setTag(holder);
		} 
		else
			holder = (ViewHolder) v.getTag();

		TaskLineTable task = entries.get(position);
		// check is true when the line's check value equals its recorded value. It calls equals on
		// getCheckValue, so that value must not be null.
		boolean check = task.getCheckValue().equals(task.getValue());
			

		if (task != null) {
			holder.item1.setText(getDescription(task));
			setCheckValueToItem(holder.item2,task,check);
			// This adapter always hides the done icon.
			holder.item4.setVisibility(View.INVISIBLE);
			// Rows whose value is still empty get one theme background colour and rows with a
			// value get another, so unchecked lines stand out.
			if (task.getValue().equals(""))
				v.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.DARK_GRAY_HIGHLIGHT)));
			else
				v.setBackgroundColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.THEME_BACKGROUND)));
		}
		datasourceTL.close();
		if(TaskLineTable.hasItemRelation(taskType))
			datasourceIT.close();
		return v;
	}
	
	/**
	 * Photo tasks get a literal prefix plus the line's desc. Item-related tasks resolve desc as an
	 * item id through datasourceIT. Every other type shows a literal plus the line id.
	 */
	private String getDescription(TaskLineTable taskLine)
	{
		if(taskType == TaskTable.TAKE_PHOTO)
		{
			return "Снимка " + taskLine.getDesc();
		}
		else if(TaskLineTable.hasItemRelation(taskType))
		{
			return datasourceIT.getItemNameFromId(taskLine.getDesc());
		}
		else
		{
			return "Ред номер" + taskLine.getId();
		}
	}
	
	/**
	 * Only ASOR_REQ writes any text. Photo tasks return early, and other types leave the view
	 * untouched.
	 */
	private void setCheckValueToItem(TextView itemView, TaskLineTable task, boolean check)
	{
		if(taskType == TaskTable.TAKE_PHOTO)
		{
			return;
		}
		else if(taskType == TaskTable.ASOR_REQ)
		{
			// There are three outcomes: an empty value shows a needs-check text in white, a value
			// equal to the check value shows white text, and any other value shows dark grey text.
			if(!task.getValue().equals(""))
			{
				if(check)
				{
					itemView.setText(" Наличен");
					itemView.setTextColor(Color.WHITE);
				}
				else
				{
					itemView.setText(" Липсва");
					itemView.setTextColor(Color.DKGRAY);
				}
			}
			else
			{
				itemView.setText(" Нужна е проверка...");
				itemView.setTextColor(Color.WHITE);
			}
		}
	}
}
