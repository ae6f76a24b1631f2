/*
 * Keeps rows in the ReqInvent table, each linking a list id to an item id and a min value, and
 * reads back the item ids for one list. open() must be called before inserting or querying,
 * because each method uses the database it sets.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.ReqInventListTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class ReqInventTableDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String tableName = "ReqInvent";

	/**
	 * cursorToReqInvent reads these by index, with id as an int at position 0.
	 */
	private String[] allColumns = { "id", "reqInventListId", "itemId", "min"};

	public ReqInventTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	public void deleteAll() {
		database.delete(tableName, null, null);
	}

	/**
	 * Success means insert returned a row id of 0 or more. The check !(newRowId <= -1) and the one
	 * in insert() both reduce to newRowId >= 0.
	 */
	public boolean createReqInventList(String reqInventListId, String itemId, 
			String min) {

		ContentValues values = new ContentValues();

		values.put("reqInventListId", reqInventListId);
		values.put("itemId", itemId);
		values.put("min", min);

		long newRowId = database.insert(tableName, null, values);

		return !(newRowId <= -1);
	}

	public boolean insert(ReqInventListTable item) {

		ContentValues values = new ContentValues();

		values.put("reqInventListId", item.getReqInventListId());
		values.put("itemId", item.getItemId());
		values.put("min", item.getMin());

		long newRowId = database.insert(tableName, null, values);

		return !(newRowId < 0);
	}

	private ReqInventListTable cursorToReqInvent(Cursor cursor) {
		ReqInventListTable item = new ReqInventListTable();
		item.setId(cursor.getInt(0));
		item.setReqInventListId(cursor.getString(1));
		item.setItemId(cursor.getString(2));
		item.setMin(cursor.getString(3));

		return item;
	}

	/**
	 * Returns the item ids of all rows belonging to the given list id.
	 */
	public List<String> getAllForCust(String reqInventListId) {
		// Duplicate item ids in the same list are all kept. An unknown list id yields an empty
		// list.
		List<String> items = new ArrayList<String>();

		final String selection = "reqInventListId = ?";
		final String[] selectionArgs = new String[]{ reqInventListId };
		

		Cursor cursor = database.query(tableName, allColumns, selection, selectionArgs,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReqInventListTable tab = cursorToReqInvent(cursor);
			items.add(tab.getItemId());
			cursor.moveToNext();
		}
		cursor.close();

		return items;
	}
}
