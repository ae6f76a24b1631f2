/*
 * Holds one task or flags a list of tasks for export: the single-task constructor keeps the
 * context and task and sets singleExport, while the list constructor only clears that flag.
 * export() sends the single task's completion line as TaskFragment reports a task
 * (SyncOut.uploadTask with the device's imei and voucher); the list form sends nothing.
 */
package com.galnera.tasks;

import android.content.Context;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.sync.SyncOut;

import java.util.List;

public class TaskExporter {
	
	private Context context;
	private TaskTable task;
	private SyncOut out;
	private boolean singleExport;
	
	
	public TaskExporter(Context context, TaskTable task) {
		this.context = context;
		this.task = task;
		singleExport = true;
	}
	
	public TaskExporter(Context context, List<TaskTable> tasks) {
		singleExport = false;
	}
	
	
	public boolean export(){
		if (singleExport) {
			OptionTableDataSource datasourceOT = new OptionTableDataSource(context);
			datasourceOT.open();
			OptionsTable ot = datasourceOT.getSettings();
			datasourceOT.close();
			out = new SyncOut(context);
			return out.uploadTask(context, ot.getImei(), ot.getPassword(), task);
		}
		return true;
	}

}
