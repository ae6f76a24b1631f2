/*
 * Binds each task in a list into the shared task_items row. A row shows the optional priority
 * number, the task name joined to the customer's name, the status with an optional deadline, and
 * an icon for the export or completion state. Both data sources are built once in the constructor
 * but opened and closed around each bound row in getView. Inside that window the customer source
 * turns the task's customer number into a name. Views are recycled through a ViewHolder kept in
 * the row's tag.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnera.dbsources.CustTableDataSource;
import com.galnera.dbsources.TaskTableDataSource;
import com.galnera.dbtables.TaskTable;
import com.galnera.gen.R;
import com.galnera.utils.ThemeUtils;

import java.util.ArrayList;

@SuppressLint("NewApi") 
public class TaskAdapter extends ArrayAdapter<TaskTable> {
	private ArrayList<TaskTable> entries;
	public static class ViewHolder{
		public TextView title;
		public TextView desc;
		public TextView num;
		public ImageView icon;
	}
	private Activity activity;
	private TaskTableDataSource datasourceT;
	private CustTableDataSource datasourceCT;
	
	/**
	 * The sources are only constructed here. They stay closed until getView opens them for a
	 * non-null task.
	 */
	public TaskAdapter(Activity a, int textViewResourceId, ArrayList<TaskTable> entries) {
		super(a, textViewResourceId, entries);
		this.entries = entries;
		activity = a;
		datasourceCT = new CustTableDataSource(a);
		datasourceT = new TaskTableDataSource(a);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.task_items, null);
			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.big);
			holder.title.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.desc = (TextView) v.findViewById(R.id.small);
			holder.num = (TextView) v.findViewById(R.id.priority);
			holder.num.setTextColor(Color.parseColor(ThemeUtils.getColor(ThemeUtils.CURRENT_THEME)));
			holder.icon = (ImageView) v.findViewById(R.id.icon_done);
			v.setTag(holder);
		} 
		else
			holder = (ViewHolder) v.getTag();

		TaskTable task = entries.get(position);

		// The sources are opened only for a non-null task and are closed at the end of this block,
		// so a null entry touches no database.
		if (task != null) 
		{
			datasourceT.open();
			datasourceCT.open();
			String priority = task.getPriority();
			String status = task.getStatusDesc();
			String client = datasourceCT.getCustNameFromNum(task.getCustNum());
			// An empty priority hides the number with GONE, so it takes no space. Otherwise a
			// priority of "3" is shown as "3. ".
			if(priority.isEmpty())
				holder.num.setVisibility(TextView.GONE);
			else
			{
				holder.num.setVisibility(TextView.VISIBLE);
				holder.num.setText(priority+". ");
			}
			holder.title.setText(task.getName()+"-"+client);
			// Without a deadline only the status is shown. Otherwise the status is followed by the
			// deadline text.
			if(task.getDeadLineDate().equals(""))
				holder.desc.setText("Статус: " + status);
			else
				holder.desc.setText("Статус: " + status + ", Краен Срок: " + task.getDeadLineDate());
			setTaskStatusIcon(holder.icon,task);
			datasourceCT.close();
			datasourceT.close();
		}
		return v;
	}
	/**
	 * The export flag is checked first, so an exported task that is also completed shows the
	 * accept icon, not the upload icon. Any other task gets INVISIBLE, which keeps the icon's
	 * space in the layout.
	 */
	private void setTaskStatusIcon(ImageView icon, TaskTable task)
	{
		if(isExported(task.getIsExported()))
		{
			icon.setVisibility(ImageView.VISIBLE);
			icon.setImageResource(R.drawable.navigation_accept);
		}
		else if(task.getStatus() == TaskTable.STATUS_COMPLETED)
		{
			icon.setVisibility(ImageView.VISIBLE);
			icon.setImageResource(R.drawable.av_upload);
		}
		else
			icon.setVisibility(ImageView.INVISIBLE);
	}
	/**
	 * Only the exact string "1" counts as exported. null, "0", " 1" and any other value give
	 * false.
	 */
	private boolean isExported(String isExported)
	{
		return (isExported != null) && (isExported.equals("1"));
	}
}
