/*
 * Stores which store value applies to an item id or an item group, optionally per customer number,
 * in the Store table. open() must be called before the other methods, which all use its database
 * field. createStore inserts and reads the row back, and insert only writes. The two getItemStore
 * methods try an item-id match first and fall back to the item group. A lookup counts only when
 * its query returns exactly one row.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.StoreTable;
import com.galnera.main.MySQLiteHelper;
import com.galnera.utils.StringUT;

public class StoreTableDataSource {
	
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "Store";
	/**
	 * Neither createStore nor insert writes id, so its value is whatever the database assigns.
	 */
	private String[] allColumns = { "id", "custNum", "itemGroup", "itemId", "store" };

	public StoreTableDataSource(Context context) {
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
	public StoreTable createStore(String custNum, String itemGroup, String itemId,
			String store) {
		
		ContentValues values = new ContentValues();
		values.put("custNum", custNum);
		values.put("itemGroup", itemGroup);
		values.put("itemId", itemId);
		values.put("store", store);
		
		database.insert(tableName, null, values);
		
		// Without an item id the row is read back by its group
		Cursor cursor;
		if (!StringUT.validate(itemId)) {
			cursor = database.query(tableName, allColumns, "itemGroup = ?",new String[] { itemGroup }, null, null, null);
		}
		else {	
			cursor = database.query(tableName, allColumns, "itemId = ?",new String[] { itemId }, null, null, null);
		}						
		
		// The read-back goes by content, so if several rows share that item id or group, the first
		// one returned is mapped, possibly an older row.
		cursor.moveToFirst();
		StoreTable newStore = cursorToStore(cursor);
		cursor.close();
		return newStore;
	}
	
	/**
	 * Index 0 is read as an int id and indices 1 to 4 as strings, in allColumns order.
	 */
	private StoreTable cursorToStore(Cursor cursor) {
		StoreTable store = new StoreTable();
		store.setId(cursor.getInt(0));
		store.setCustNum(cursor.getString(1));
		store.setItemGroup(cursor.getString(2));
		store.setItemId(cursor.getString(3));
		store.setStore(cursor.getString(4));		
		return store;
	}
	
	/*
	 * delete
	 */
	public void deleteAll() {
		database.delete(tableName, null, null);
	}
	
	/*
	 * insert
	 */
	public void insert(StoreTable store) {		
		ContentValues values = new ContentValues();
		values.put("custNum", store.getCustNum());
		values.put("itemGroup", store.getItemGroup());
		values.put("itemId", store.getItemId());
		values.put("store", store.getStore());
		database.insert(tableName, null, values);
	}
	
	/**
	 * Returns null when neither step finds exactly one row. For example, two rows with itemId "A"
	 * are ignored, and the single row for the item's group supplies the store.
	 */
	public String getItemStore(InventTable it) {
		String store = null;
		Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[]{it.getItemId()}, null, null, null);
		cursor.moveToFirst();;
		// Both checks hold only for a one-row cursor. An empty cursor fails isFirst, and a cursor
		// with more rows fails isLast.
		if (cursor.isFirst() && cursor.isLast()) {
			StoreTable st = cursorToStore(cursor);
			store = st.getStore();
		}		
		
		// A single matching row whose store is null also leads to the group query.
		if (store == null) {
			// Ako nema po stavci poziva se po grupi
			cursor.close();
			cursor = database.query(tableName, allColumns, "itemGroup = ?", new String [] { it.getItemGroup() }, null, null, null);
			cursor.moveToFirst();;
			if (cursor.isFirst() && cursor.isLast()) {
				StoreTable st = cursorToStore(cursor);
				store = st.getStore();
			}	
		}
		// This closes whichever cursor is current, the item one or its group replacement.
		cursor.close();
		return store;		
	}
		
	/**
	 * Same two steps as the one-argument version, but both queries also require the customer's
	 * number. Here nothing found gives an empty string instead of null.
	 */
	public String getItemStore(InventTable it, CustTable ct) {
		String store = "";
		Cursor cursor = database.query(tableName, allColumns, "custNum = ? AND itemId = ?", new String[]{ct.getNum(), it.getItemId()}, null, null, null);
		cursor.moveToFirst();;
		if (cursor.isFirst() && cursor.isLast()) {
			StoreTable st = cursorToStore(cursor);
			store = st.getStore();
		}
		
		// A single match whose store is an empty string also falls back to the group query.
		if (store.equals("")) {
			// Ako nema po stavci poziva se po grupi
			cursor.close();
			cursor = database.query(tableName, allColumns, "custNum = ? AND itemGroup = ?", new String[]{ct.getNum(), it.getItemGroup()}, null, null, null);
			cursor.moveToFirst();;
			if (cursor.isFirst() && cursor.isLast()) {
				StoreTable st = cursorToStore(cursor);
				store = st.getStore();
			}
		}
		cursor.close();
		return store;		
	}

}
