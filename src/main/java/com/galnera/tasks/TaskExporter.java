/*
 * Holds one task or flags a list of tasks for export: the single-task constructor keeps the
 * context and task and sets singleExport, while the list constructor only clears that flag.
 */
package com.galnera.tasks;

import android.content.Context;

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
		
		
		
		return true;
	}

}
