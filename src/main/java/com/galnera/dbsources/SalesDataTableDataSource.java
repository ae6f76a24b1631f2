/*
 * Stores per-sale key/value entries in the SalesData table: each row holds a salesId, a key name
 * in salesdata and a string value. Callers add entries, read all entries or a single key for a
 * sale, delete a sale's entries, and pull fiscal printer and fiscal number values across all
 * sales. open() must precede every other call, since all of them use the database it sets.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.SalesDataTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class SalesDataTableDataSource {

	private static final String TAG2 = "SalesData DBSource: ";
	private static final String TAG = "PFL";

	// Database fields
	private SQLiteDatabase database;
	private final String tableName = "SalesData";
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { "id", "salesId", "salesdata", "salesdataValue" };

	public SalesDataTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Re-reads the new row by matching the id column against the row id that insert returned.
	 */
	public SalesDataTable createSaleData(String salesId, String salesdata, String salesdataValue) {
		ContentValues values = new ContentValues();

		values.put("salesId", salesId);
		values.put("salesdata", salesdata);
		values.put("salesdataValue", salesdataValue);

		long insertId = database.insert(tableName, null, values);
		Cursor cursor = database.query(tableName, allColumns, "id = ?", new String[] {
			String.valueOf(insertId)
			}, null, null, null);

		cursor.moveToFirst();
		SalesDataTable newSalesData = cursorToSalesData(cursor);
		cursor.close();
		return newSalesData;
	}

	/**
	 * Fields are read by position, so the cursor must use allColumns order.
	 */
	public SalesDataTable cursorToSalesData(Cursor cursor) {
		SalesDataTable saledata = new SalesDataTable();
		saledata.setId(cursor.getInt(0));
		saledata.setSalesId(cursor.getString(1));
		saledata.setSalesdata(cursor.getString(2));
		saledata.setSalesdataValue(cursor.getString(3));

		return saledata;
	}

	public List<SalesDataTable> getAllDataForSalesId(String salesId) {

		List<SalesDataTable> data = new ArrayList<SalesDataTable>();

		Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[] { salesId }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			data.add(cursorToSalesData(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return data;
	}

	/**
	 * True if any of the given sales ids has at least one row. The loop checks every id even after
	 * a hit, and an empty list gives false.
	 */
	public boolean dataExistsFor(List<String> salesIds) {
		boolean exists = false;

		for (String id : salesIds) {
			Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[] { id }, null, null, null);

			if (cursor.moveToFirst()) {
				exists = true;
			}
			cursor.close();
		}
		return exists;
	}

	/**
	 * Deletes every entry of the sale and logs how many rows went; 0 when the id is unknown.
	 */
	public int deleteLinesWithSalesId(String salesId) {
		int rowsCount = database.delete(tableName, "salesId = ?", new String[] { salesId });
		Log.i(TAG, TAG2 + "бяха изтрити " + rowsCount + " реда.");
		return rowsCount;
	}

	public String getLastFiscalPrinterNumber() {
		String result = "";
		Cursor cursor = database.rawQuery("SELECT MAX(salesdataValue) FROM SalesData WHERE salesdata=?", new String[] { "fiscalPrinterId" });

		// Если данные есть
		cursor.moveToFirst();
		if (cursor.isFirst() && cursor.isLast()) {
			// An aggregate query without GROUP BY yields a single row, so the check passes
			// whenever the query runs. The value is read as an int and returned as its decimal
			// string.
			result = String.valueOf(cursor.getInt(0));
		}
		cursor.close();

		return result;
	}

	// fill new list with fiscal reference numbers
	public List<Integer> getAllFiscalReferenceNumbers() {
		List<Integer> data = new ArrayList<Integer>();

		// Collects the value of every "fiscNum" entry across all sales. Each value must be an
		// integer string, because Integer.parseInt throws NumberFormatException otherwise.
		Cursor cursor = database.query(tableName, allColumns, "salesdata = ?", new String[] { "fiscNum" }, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesDataTable sdt = cursorToSalesData(cursor);
			data.add(Integer.parseInt(sdt.getSalesdataValue()));
			cursor.moveToNext();
		}

		cursor.close();
		return data;
	}

	public String getSalesDataValue(String salesId, String salesdata) {
		String value = null;
		// Loads all entries of the sale and filters by key in Java instead of in SQL.
		Cursor cursorC = database.query(tableName, allColumns, "salesId = ?", new String[] { salesId }, null, null, null, null);

		cursorC.moveToFirst();
		while (!cursorC.isAfterLast()) {
			SalesDataTable sdt = cursorToSalesData(cursorC);
			
			// Only the asked entry is taken. If it occurs more than once, the last one in cursor
			// order wins.
			if (sdt.getSalesdata().equals(salesdata)) {
				value = sdt.getSalesdataValue();
			}
			cursorC.moveToNext();
		}
		
		// A missing key is reported as "0", so a caller cannot tell an absent entry from one
		// stored as "0".
		if(value == null) value="0";

		cursorC.close();
		return value;		
	}
}
