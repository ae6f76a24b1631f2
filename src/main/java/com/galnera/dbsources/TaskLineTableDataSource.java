/*
 * Stores the lines of a task in the TaskLine table, each with a description, check value, value,
 * comment and export flag. open() must be called before the other methods, which use the database
 * field it sets. Both createTaskLine and insert write a row, read it back by the rowid that insert
 * returned, and return null when the insert fails. getAllLinesForTask and deleteAllLinesForTask
 * select by taskId, while update matches a single line by id.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.TaskLineTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskLineTableDataSource {
	
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String tableName = "TaskLine";
	/**
	 * cursorToTaskLine reads columns by these positions, from id at 0 to isExported at 6.
	 */
	private String[] allColumns = { "id", "taskId", "desc", "checkValue", "value", "comment", "isExported" };

	public TaskLineTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/*
	 * create
	 */
	public TaskLineTable createTaskLine(String taskId,
									    String desc,
									    String checkValue,
									    String value,
									    String comment,
									    String isExported) {
		
		ContentValues values = new ContentValues();
		values.put("taskId", taskId);
		values.put("desc", desc);
		values.put("checkValue", checkValue);
		values.put("value", value);
		values.put("comment", comment);
		values.put("isExported", isExported);
		
		TaskLineTable line = null;
		long insertId;
		insertId = database.insert(tableName, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and then null is returned, so callers must
		// check for it.
		if (insertId > -1) {
			// The new line is read back by the rowid that insert returned.
			Cursor cursor = database.query(tableName, allColumns, "rowid = ?", new String[]{ String.valueOf(insertId) }, null, null, null);
			// Going by rowid finds exactly the new row even when other lines share its taskId.
			cursor.moveToFirst();
			line = cursorToTaskLine(cursor);
			cursor.close();
		}		
		return line;
	}
	
	/**
	 * Returns a new object holding the database id. The id field of the passed line is neither
	 * written nor set on it.
	 */
	public TaskLineTable insert(TaskLineTable line) {
		ContentValues values = new ContentValues();
		values.put("taskId", line.getTaskId());
		values.put("desc", line.getDesc());
		values.put("checkValue", line.getCheckValue());
		values.put("value", line.getValue());
		values.put("comment", line.getComment());
		// The line's own isExported is ignored, so copying a line marked "1" stores it as "0".
		values.put("isExported", "0");
		
		TaskLineTable table = null;
		long insertId;
		insertId = database.insert(tableName, null, values);
		if (insertId > -1) {
			Cursor cursor = database.query(tableName, allColumns, "rowid = ?", new String[]{ String.valueOf(insertId) }, null, null, null);
			cursor.moveToFirst();
			table = cursorToTaskLine(cursor);
			cursor.close();
		}
		return table;
	}
	
	private TaskLineTable cursorToTaskLine(Cursor cursor) {
		TaskLineTable line = new TaskLineTable();
		line.setId(cursor.getInt(0));
		line.setTaskId(cursor.getString(1));
		line.setDesc(cursor.getString(2));
		line.setCheckValue(cursor.getString(3));
		line.setValue(cursor.getString(4));
		line.setComment(cursor.getString(5));
		line.setIsExported(cursor.getString(6));
		return line;
	}
	
	/**
	 * Only TaskLine rows are removed. TaskData rows that refer to these lines are not touched
	 * here.
	 */
	public void deleteAllLinesForTask(String taskId) {
		database.delete(tableName, "taskId = ?", new String[]{ taskId });
	}
	
	public List<TaskLineTable> getAllLinesForTask(String taskId) {
		List<TaskLineTable> lines = new ArrayList<TaskLineTable>();
		Cursor cursor = database.query(tableName, allColumns, "taskId = ?", new String[]{ taskId }, null, null, null);
		
		// An empty result skips the loop and returns an empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TaskLineTable line = cursorToTaskLine(cursor);
			lines.add(line);
			cursor.moveToNext();
		}
		cursor.close();
		return lines;
	}
	
	/*
	 * update
	 */
	public boolean update(TaskLineTable line) {	
		ContentValues values = new ContentValues();
		// id is written with the same value it is matched by, so the line's id does not change.
		values.put("id", Integer.valueOf(line.getId()));
		values.put("taskId", line.getTaskId());
		values.put("desc", line.getDesc());
		values.put("checkValue", line.getCheckValue());
		values.put("value", line.getValue());
		values.put("comment", line.getComment());
		values.put("isExported", line.getIsExported());
		// Matches by id only; update returns the row count, so this returns true only when a
		// row changed.
		long rows = database.update(tableName, values, "id = ?", new String [] { String.valueOf(line.getId()) });
		return rows > 0;
	}

}
