/*
 * Keeps one row per item id in the Return table, holding batchId, price and icon as strings.
 * insertOrUpdate updates any existing rows for an item instead of adding another. The readers take
 * the first row found for an item id. open() must come before any other call.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.ReturnTable;
import com.galnera.main.MySQLiteHelper;

public class ReturnTableDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String tableName = "Return";
	/**
	 * Order matches the indexes used in cursorToReturn.
	 */
	private String[] allColumns = { "id", "itemId", "batchId", "price", "icon"};

	public ReturnTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns null when the insert fails. Otherwise it re-reads the row by the rowid that insert
	 * returned, so the result carries the generated id.
	 */
	public ReturnTable createReturn(String itemId, String batchId, String price, String icon) {
		ContentValues values = new ContentValues();

		values.put("itemId", itemId);
		values.put("batchId", batchId);
		values.put("price", price);
		values.put("icon", icon);

		long insertId = database.insert(tableName, null, values); 
		if(insertId == -1) {
			return null;
		}
		Cursor cursor = database.query(tableName, allColumns, "rowid = ?", new String[]{String.valueOf(insertId)}, null, null, null, null);

		cursor.moveToFirst();
		ReturnTable newReturn = cursorToReturn(cursor);
		cursor.close();
		return newReturn;
	}

	private ReturnTable cursorToReturn(Cursor cursor) {
		ReturnTable Return = new ReturnTable();
		Return.setId(cursor.getInt(0));
		Return.setItemId(cursor.getString(1));
		Return.setBatchId(cursor.getString(2));
		Return.setPrice(cursor.getString(3));
		Return.setIcon(cursor.getString(4));

		return Return;
	}
	
	public void deleteAll() {
		database.delete(tableName, null, null);
	}

	/**
	 * Checks for an existing row first, then either updates every row with this itemId or inserts
	 * a new one. The check and the write are separate statements.
	 */
	public boolean insertOrUpdate(ReturnTable rt) {
		String itemId = rt.getItemId();
		ContentValues values = new ContentValues();

		values.put("itemId", itemId);						// ItemId - PK
		values.put("batchId", rt.getBatchId());				// BatchId
		values.put("price", rt.getPrice());					// Price
		values.put("icon", rt.getIcon());					// Icon

		Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[]{itemId}, null, null, null, null);

		long i = 0;
		String action = "";
		if(cursor.moveToFirst()) {
			i = database.update(tableName, values, "itemId = ?", new String[]{itemId});
			action = "UPDATE";
		} else {
			i = database.insert(tableName, null, values);
			action = "INSERT";
		}
		cursor.close();
		// update returns a count of 0 or more and insert returns -1 on error, so false comes only
		// from a failed insert. The log line is written only on success.
		if(i < 0) {
			return false;
		}
		Log.i("Return Table "+action, "itemId="+itemId+";batchId="+rt.getBatchId()+";price="+rt.getPrice()+";icon="+rt.getIcon());
		return true;
	}

	/**
	 * Returns {price, icon} from the first matching row. When the item id has no row, both
	 * elements stay null.
	 */
	public String[] getDataForItemId(String itemId) {
		String[] array = new String[2];

		Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[]{itemId}, null, null, null, null);
		
		if(cursor.moveToFirst()) {
			ReturnTable rt = cursorToReturn(cursor);
			array[0] = rt.getPrice();
			array[1] = rt.getIcon();
		}
		cursor.close();

		return array;
	}
	
	public double getPriceForItemId(String itemId) {
		double price = 0.0;

		Cursor cursor = database.
				query(tableName, allColumns, "itemId = ?", new String[]{itemId}, null, null, null, null);
		
		if(cursor.moveToFirst()) {
			ReturnTable rt = cursorToReturn(cursor);
			// A comma decimal separator is turned into a dot before parsing, so "12,50" becomes
			// 12.5. With no matching row the result stays 0.0.
			price = Double.parseDouble(rt.getPrice().replaceAll("\\,", "."));
		}
		cursor.close();

		return price;
	}

	public boolean dataExists() {
		boolean flag = false;
		// COUNT(*) always yields exactly one row, so moveToFirst lands on it and the count decides
		// the result.
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM " + this.tableName, null);
		if(c != null) {
			c.moveToFirst();
			if(c.getInt(0) > 0) {
				flag = true;
			}
		}
		c.close();
		return flag;
	}
}
