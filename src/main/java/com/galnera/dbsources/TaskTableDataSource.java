/*
 * Reads and writes rows of the Task table through a SQLiteDatabase taken from MySQLiteHelper. Each
 * query asks for allColumns in one fixed order, and cursorToTask maps a row into a TaskTable by
 * position, so the array and the mapper must change together. The four status lookups all go
 * through getByStatus and differ only in the TaskTable constant they pass. open() must run before
 * any other call, because database stays null until then.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.TaskTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Data source for the Task table; open() must be called before use.
 */
public class TaskTableDataSource {

	/**
	 * Null until open() runs. Every query, insert and update goes through this field.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String tableName = "Task";
	/**
	 * This order fixes the cursor indexes that cursorToTask reads, from 0 for id up to 13 for
	 * isExported.
	 */
	private String[] allColumns = { "id", "type", "name", "priority", "status", "custNum", "deadLineDate",
			"deadLineTime", "startDate", "startTime", "endDate", "endTime", "timespawn", "isExported" };

	public TaskTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// Reassigned on each open(), so a caller can close and reopen the source, for example
		// across pause and resume.
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		// The database field is not cleared here; it keeps pointing at the closed database until
		// the next open().
		dbHelper.close();
	}
	
	/*
	 * create
	 */
	public TaskTable createTask(String id,
								String type,
								String name,
								String priority,
								int status,
								String custNum,
								String deadLineDate,
								String deadLineTime,
								String startDate,
								String startTime,
								String endDate,
								String endTime,
								String timespawn,
								String isExported) {
		
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("type", type);
		values.put("name", name);
		values.put("priority", priority);
		values.put("status", status);
		values.put("custNum", custNum);
		values.put("deadLineDate", deadLineDate);
		values.put("deadLineTime", deadLineTime);
		values.put("startDate", startDate);
		values.put("startTime", startTime);
		values.put("endDate", endDate);
		values.put("endTime", endTime);
		values.put("timespawn", timespawn);
		values.put("isExported", isExported);
		
		TaskTable task = null;
		// SQLiteDatabase.insert returns -1 on failure. In that case there is no read-back and the
		// method returns null.
		long insertId = database.insert(tableName, null, values);
		if (insertId > -1) {
			// The row is read back by id so the caller gets it as stored. If no row matches, task
			// stays null; if several do, the first is used.
			Cursor cursor = database.query(tableName, allColumns, "id = ?", new String[]{ id }, null, null, null);
			if (cursor.moveToFirst())
				task = cursorToTask(cursor);
			cursor.close();
		}
		return task;
	}
	
	/**
	 * Indexes follow allColumns.
	 */
	private TaskTable cursorToTask(Cursor cursor) {
		TaskTable task = new TaskTable();
		task.setId(cursor.getString(0));
		task.setType(cursor.getString(1));
		task.setName(cursor.getString(2));
		task.setPriority(cursor.getString(3));
		task.setStatus(cursor.getInt(4));
		task.setCustNum(cursor.getString(5));
		task.setDeadLineDate(cursor.getString(6));
		task.setDeadLineTime(cursor.getString(7));
		task.setStartDate(cursor.getString(8));
		task.setStartTime(cursor.getString(9));
		task.setEndDate(cursor.getString(10));
		task.setEndTime(cursor.getString(11));
		task.setTimespawn(cursor.getString(12));
		task.setIsExported(cursor.getString(13));
		return task;
	}
	
	/**
	 * The int is bound as its decimal text, so status 2 becomes the selection argument "2".
	 */
	private ArrayList<TaskTable> getByStatus(int status) {
		ArrayList<TaskTable> tasks = new ArrayList<TaskTable>();
		Cursor cursor = database.query(tableName, allColumns, "status = ?",
				new String[]{ String.valueOf(status) }, null, null, null);
		// On an empty result, moveToFirst leaves the cursor after the last row. The loop then does
		// not run, and an empty list is returned, never null.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tasks.add(cursorToTask(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return tasks;
	}
	
	public boolean hasPending() {
		// Builds the full list of pending tasks only to check whether it has any element.
		return !getByStatus(TaskTable.STATUS_PENDING).isEmpty();
	}
	
	public ArrayList<TaskTable> getPending() {
		return getByStatus(TaskTable.STATUS_PENDING);
	}
	
	public ArrayList<TaskTable> getAllOpened() {
		return getByStatus(TaskTable.STATUS_OPEN);
	}
	
	public ArrayList<TaskTable> getAllCompleted() {
		return getByStatus(TaskTable.STATUS_COMPLETED);
	}
	
	public ArrayList<TaskTable> getAllRejected() {
		return getByStatus(TaskTable.STATUS_REJECTED);
	}
	
	/**
	 * Adds the completed tasks to the end of the given list.
	 */
	public void attachAllCompleted(List<TaskTable> tasks) {
		// The list must accept addAll. Completed tasks are appended after its existing elements,
		// in query order.
		tasks.addAll(getAllCompleted());
	}
	
	public ArrayList<TaskTable> getAll() {
		ArrayList<TaskTable> tasks = new ArrayList<TaskTable>();
		// The query has no ORDER BY, so the order is whatever SQLite returns.
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			tasks.add(cursorToTask(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return tasks;
	}
	
	public boolean isEmpty() {
		// COUNT(*) always yields exactly one row, so moveToFirst always finds a value to read.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
		cursor.moveToFirst();
		boolean empty = cursor.getInt(0) == 0;
		cursor.close();
		return empty;
	}
	
	/*
	 * update
	 */
	public boolean update(TaskTable task) {
		// id is not among the values: it only selects the row and cannot be changed here. The
		// method returns true when at least one row with that id was updated, and false when none
		// matched.
		ContentValues values = new ContentValues();
		values.put("type", task.getType());
		values.put("name", task.getName());
		values.put("priority", task.getPriority());
		values.put("status", task.getStatus());
		values.put("custNum", task.getCustNum());
		values.put("deadLineDate", task.getDeadLineDate());
		values.put("deadLineTime", task.getDeadLineTime());
		values.put("startDate", task.getStartDate());
		values.put("startTime", task.getStartTime());
		values.put("endDate", task.getEndDate());
		values.put("endTime", task.getEndTime());
		values.put("timespawn", task.getTimespawn());
		values.put("isExported", task.getIsExported());
		return database.update(tableName, values, "id = ?", new String[]{ task.getId() }) > 0;
	}

}
