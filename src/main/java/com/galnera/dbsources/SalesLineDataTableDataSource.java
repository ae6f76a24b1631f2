/*
 * Stores and reads rows of the SalesLineData table, each tied to a sales line id, through a
 * SQLiteDatabase that MySQLiteHelper provides. open() must run before any insert or query, since
 * it sets the database field that every other method uses; close() closes the helper. Rows become
 * SalesLineDataTable objects through cursorToSalesLineData, which reads columns by position in
 * allColumns order.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.SalesLineDataTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class SalesLineDataTableDataSource {
	
	// Database fields
	private final String tableName = "SalesLineData";
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here is the one cursorToSalesLineData reads by index: 0 id, 1 saleslineId, 2
	 * saleslinedata, 3 saleslinedataValue.
	 */
	private String[] allColumns = { "id",
									"saleslineId",
									"saleslinedata",
									"saleslinedataValue"};

	private final static String TAG2 = "SalesLineData DBSource: ";
	private final static String TAG = "PFL";
	
	public SalesLineDataTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public SalesLineDataTable createSalesLineData(String saleslineId, String saleslinedata, String saleslinedataValue) {
		ContentValues values = new ContentValues();
		values.put("saleslineId", saleslineId);
		values.put("saleslinedata", saleslinedata);
		values.put("saleslinedataValue", saleslinedataValue);

		// insert returns the new row id, or -1 on failure; in that case the query below finds no
		// row, and reading the empty cursor throws.
		long insertId = database.insert(tableName, null, values);
		
		// Reads back by the new row id, so the row just inserted is returned.
		Cursor cursor = database.query(tableName, 
				allColumns, "id = ?", new String[]{String.valueOf(insertId)}, null, null, null);
		
		cursor.moveToFirst();
		SalesLineDataTable newSalelinedata = cursorToSalesLineData(cursor);
		cursor.close();
		return newSalelinedata;
	}	
	
	/**
	 * Reads by position, so the cursor must have the allColumns layout and sit on a valid row; the
	 * caller keeps ownership of the cursor and closes it.
	 */
	public SalesLineDataTable cursorToSalesLineData(Cursor cursor) {
		SalesLineDataTable salelinedata = new SalesLineDataTable();
		salelinedata.setId(cursor.getInt(0));
		salelinedata.setSaleslineId(cursor.getString(1));
		salelinedata.setSaleslinedata(cursor.getString(2));
		salelinedata.setSaleslinedataValue(cursor.getString(3));
		
		return salelinedata;
	
	}
	
	public List<SalesLineDataTable> getAllDataForSalesLineId(String saleslineId){
		List<SalesLineDataTable> data = new ArrayList<SalesLineDataTable>();
		
		Cursor cursor = database.query(tableName, allColumns, "saleslineId = ?", new String[]{String.valueOf(saleslineId)}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineDataTable row = cursorToSalesLineData(cursor);
			data.add(row);
			cursor.moveToNext();
		}
		cursor.close();
		
		return data;
	}
	
	/**
	 * True when at least one of the given ids has a row; an empty list gives false, and the loop
	 * still checks every id after a match.
	 */
	public boolean dataExistsFor(List<String> saleslineIds){
		boolean exists = false;
		for(String saleslineId: saleslineIds){
			Cursor cursor = database.query(tableName, allColumns, "saleslineId = ?", new String[]{String.valueOf(saleslineId)}, null, null, null);
			if(cursor.moveToFirst()){
				exists = true;
			}
			cursor.close();
		}
		
		return exists;
	}

	public int deleteLinesWithSalesId(List<String> ids) {
		int num = 0;
		for(String id: ids){
			// delete returns the number of rows removed for this id, so num totals the rows across
			// all ids, with ids that have no rows adding 0.
			num += database.delete(tableName, "saleslineId = ?", new String[]{id});
		}
		Log.i(TAG, TAG2 + "бяха изтрити " + num + " реда.");
		return num;
	}
}
