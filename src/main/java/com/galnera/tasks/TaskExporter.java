/*
 * Holds one task or flags a list of tasks for export: the single-task constructor keeps the
 * context and task and sets singleExport, while the list constructor only clears that flag.
 * export() sends the single task's completion line as TaskFragment reports a task
 * (SyncOut.uploadTask with the device's imei and voucher), and for a photo task each of its
 * photos (SyncOut.uploadImage); the list form sends nothing.
 */
package com.galnera.tasks;

import android.content.Context;
import android.os.Environment;

import com.galnera.dbsources.OptionTableDataSource;
import com.galnera.dbsources.TaskLineTableDataSource;
import com.galnera.dbtables.OptionsTable;
import com.galnera.dbtables.TaskLineTable;
import com.galnera.dbtables.TaskTable;
import com.galnera.sync.SyncOut;

import java.io.File;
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
			boolean result = out.uploadTask(context, ot.getImei(), ot.getPassword(), task);
			if (task.getType().equals(String.valueOf(TaskTable.TAKE_PHOTO))) {
				// A photo line's value is the file name of its picture in the camera's folder.
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), CameraActivity.IMAGE_DIR_NAME);
				TaskLineTableDataSource datasourceTL = new TaskLineTableDataSource(context);
				datasourceTL.open();
				for (TaskLineTable line : datasourceTL.getAllLinesForTask(task.getId()))
					result = result && out.uploadImage(new File(dir, line.getValue()).getPath());
				datasourceTL.close();
			}
			return result;
		}
		return true;
	}

}
