/*
 * Stores named data values attached to a task and one of its lines in the TaskData table. open()
 * must be called first, since every method uses the database field it sets. createSaleData inserts
 * a row and reads one back by task and line id. The two getters return every row for a task or for
 * one task line as a list, in query order.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.TaskDataTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskDataTableDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "TaskData";
	/**
	 * cursorToTaskData reads columns by these positions, so this order and its indices must change
	 * together.
	 */
	private String[] allColumns = { "id", "taskId", "taskLineId", "taskData", "taskDataValue" };
	
	public TaskDataTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public TaskDataTable createSaleData(String taskId, String taskLineId, String taskData, String taskDataValue) {
		ContentValues values = new ContentValues();
		values.put("taskId", taskId);
		values.put("taskLineId", taskLineId);
		values.put("taskData", taskData);
		values.put("taskDataValue", taskDataValue);
		database.insert(tableName, null, values);
		// The read-back matches taskId and taskLineId, not the inserted rowid. When a line already
		// has data rows, the first row returned is mapped, which may not be the new one.
		Cursor cursor = database.query(tableName, allColumns, "taskId = ? AND taskLineId = ?", new String[] { taskId, taskLineId }, null, null, null);
		
		cursor.moveToFirst();
		TaskDataTable newTaskData = cursorToTaskData(cursor);
		cursor.close();
		return newTaskData;
	}
	
	/**
	 * Reads by position, so any cursor passed in must be queried with allColumns and positioned on
	 * a row.
	 */
	public TaskDataTable cursorToTaskData(Cursor cursor) {
		TaskDataTable taskdata = new TaskDataTable();
		taskdata.setId(cursor.getInt(0));
		taskdata.setTaskId(cursor.getString(1));
		taskdata.setTaskLineId(cursor.getString(2));
		taskdata.setTaskData(cursor.getString(3));
		taskdata.setTaskDataValue(cursor.getString(4));
		return taskdata;
	}
	
	// - Za odredjeni taskId vrati sve redove taskData taskLine
	public List<TaskDataTable> getDataForTask(String taskId) {
		List<TaskDataTable> taskData = new ArrayList<TaskDataTable>();
		Cursor cursor = database.query(tableName, allColumns, "taskId = ?", new String[]{ taskId }, null, null, null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TaskDataTable tab = cursorToTaskData(cursor);
			taskData.add(tab);
			cursor.moveToNext();
		}
		cursor.close();
		return taskData;
	}
	
	// - Za odredjeni taskId i taskLineId vrati sve redove taskData taskLine
	public List<TaskDataTable> getDataForTaskLine(String taskId, String taskLineId) {
		List<TaskDataTable> taskLineData = new ArrayList<TaskDataTable>();
		Cursor cursor = database.query(tableName, allColumns, "taskId = ? AND taskLineId = ?", new String[] { taskId, taskLineId }, null, null, null);
		// Same loop pattern as getDataForTask, so no matching rows yields an empty list, not null.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TaskDataTable tab = cursorToTaskData(cursor);
			taskLineData.add(tab);
			cursor.moveToNext();
		}
		cursor.close();
		return taskLineData;
	}
	
}
