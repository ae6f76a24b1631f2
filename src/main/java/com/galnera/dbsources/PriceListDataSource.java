/*
 * Reads and writes the PriceList table, whose rows tie an itemId to a price and a maximum discount
 * within a list named by priceListId. open() must precede any query, since the database field is
 * assigned only there, and close() closes the helper. Most lookups key on priceListId, itemId, or
 * both together. cursorToPriceList maps each row to a PriceList in allColumns order.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.PriceList;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceListDataSource {
	
	  // Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper;
	  /**
	   * Indexes 0 to 4 read by cursorToPriceList follow this order, with the numeric id first.
	   */
	  private String[] allColumns = { "id","priceListId","itemId","price","maxDiscount"};

	  public PriceListDataSource(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  /**
	   * Removes every row of PriceList.
	   */
	  public void deleteAll(){
		  database.delete("PriceList", null, null);
	  }
	  
	  /**
	   * Inserts the row, then reads back the first row with the same priceListId and itemId. If
	   * that pair already existed, the earlier row may be the one returned.
	   */
	  public PriceList createPriceList(String priceListId, 
		      String itemId, String price, String maxDiscount) {
	    ContentValues values = new ContentValues();
	    values.put("priceListId", priceListId);
	    values.put("itemId", itemId);
	    values.put("price", price);
	    values.put("maxDiscount", maxDiscount);
	    database.insert("PriceList", null, values);
	    
	    Cursor cursor = database.query("PriceList",allColumns,
	    		"priceListId = ?  AND itemId = ? ", new String[]{priceListId,itemId},
	    		null, null, null);
	    
	    cursor.moveToFirst();
	    PriceList newList = cursorToPriceList(cursor);
	    cursor.close();
	    return newList;
	  }
	   
	  /**
	   * update() returns the number of affected rows, so this is false when nothing matched.
	   */
	  public boolean update(PriceList pl) {
	    ContentValues values = new ContentValues();
	    values.put("id", pl.getId());
	    values.put("priceListId", pl.getPriceListId());
	    values.put("itemId", pl.getItemId());
	    values.put("price", pl.getPrice());
	    values.put("maxDiscount", pl.getMaxDiscount());
	    
	  
	    // Matching is by priceListId and itemId, so every matching row also gets its id set to
	    // pl.getId().
	    int returnVal = database.update("PriceList", values, 
	    		"priceListId = ?  AND itemId = ? ", 
	    		new String[]{pl.getPriceListId(), pl.getItemId()});
	    
	    return returnVal > 0;
	  }
	   
	  private PriceList cursorToPriceList(Cursor cursor) {
	    PriceList priceList = new PriceList();
	    	// The id is read as text and parsed, so a non-numeric or null id throws
	    	// NumberFormatException.
	    	priceList.setId(Integer.parseInt(cursor.getString(0)));
	    	priceList.setPriceListId(cursor.getString(1));
	    	priceList.setItemId(cursor.getString(2));
	    	priceList.setPrice(cursor.getString(3));
	    	priceList.setMaxDiscount(cursor.getString(4));
	    return priceList;
	  }
	  
	  public boolean insert(PriceList pl){
		    ContentValues values = new ContentValues();
		    values.put("priceListId", pl.getPriceListId());
		    values.put("itemId", pl.getItemId());
		    values.put("price", pl.getPrice());
		    values.put("maxDiscount", pl.getMaxDiscount());
	    long returnVal = database.insert("PriceList", null, values);
	    // insert returns -1 on failure, so any row id of zero or more counts as inserted.
	    return returnVal >= 0;
	  }
	  
	  public List<PriceList> getAllForPLId(String custPriceListId) {
		    List<PriceList> priceList = new ArrayList<PriceList>();

		    Cursor cursor = database.query("PriceList",allColumns, "priceListId= ?",
		    		new String[]{custPriceListId}, null, null, null,null);

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      PriceList pl = cursorToPriceList(cursor);
		      priceList.add(pl);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return priceList;
		  }
	 
	  /**
	   * Returns the maxDiscount, not the price, of the first row for this list and item, or ""
	   * when none exists.
	   */
	  public String getListForItem(String itemId, String custPriceListId){
		  String maxDisc="";
		  
		  // only the part of the item id before the first dot is looked up
		  if (itemId.contains(".")){
			  // Example: "A12.3" and "A12.3.4" are both looked up as "A12".
			  String[] parts = itemId.split("\\.");
			  itemId = parts[0];
		  }
		  
		  Cursor cursor = database.query("PriceList", allColumns, "priceListId = ? AND itemId = ?",
				  new String[]{custPriceListId,itemId},
				  null, null, null, null);
	
		  cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
			  PriceList pl = cursorToPriceList(cursor);
			  maxDisc=pl.getMaxDiscount();
			    cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		  return maxDisc;
	  }
	  
	  public boolean dataExists(){
		  boolean dataExists = false;
		  // COUNT(*) always yields exactly one row, so getInt(0) is the row count.
		  Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM PriceList", null);
		    if (cursor != null) {
		        cursor.moveToFirst();
		        if(cursor.getInt(0)>0)
		            dataExists = true;
		    }
		    
		    cursor.close();
		    return dataExists;
	  }
	  
	  /**
	   * Returns the first row for the list and item pair, or null when none exists.
	   */
	  public PriceList getItemForPLId(String custPriceListId, String itemId) {
		    PriceList list = null;

		    Cursor cursor = database.query("PriceList",allColumns, "priceListId = ? AND itemId = ?",
		    		new String[]{custPriceListId, itemId}, null, null, null,null);

		    cursor.moveToFirst();
		    if (!cursor.isAfterLast()) {
		      PriceList pl = cursorToPriceList(cursor);
		      list = pl;
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return list;
		  }
	  
	  /**
	   * Builds one line per list that contains the item. For example, list "PL1" with price
	   * "12.50" gives "PL1 - 12.50" followed by the fixed suffix.
	   */
	  public List<String> getAllPricesForItem(String itemId){
		  
		  List<String> prices = new ArrayList<String>();
		  
		  Cursor cursor = database.query("PriceList", allColumns,
				  "itemId = ?", new String[]{itemId}, null, null, null, null);
		  
		  cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
			  PriceList pl = cursorToPriceList(cursor);
			  String line = pl.getPriceListId() + " - " + pl.getPrice()+"лв.";
			  prices.add(line);
			    cursor.moveToNext();
			}
			// make sure to close the cursor
			cursor.close();
		  return prices;
	  }
	  
	  /**
	   * True when at least one row carries listId; moveToFirst is false on an empty cursor.
	   */
	  public boolean listExists(String listId){
		  Cursor cursor = database.query("PriceList", allColumns, 
				  "priceListId = ?", new String[]{listId}, null, null,
				  null, null);
		  boolean exists = false;
		  
		  if (cursor.moveToFirst()) {
		      exists = true;
		  }
		  cursor.close();
		  
		  return exists; 
	  }

	/**
	 * Maps itemId to price for one list. The HashMap keeps no row order, and a repeated itemId
	 * keeps the price of the last row read.
	 */
	public Map<String, String> getAllItemsForPriceList(String custPriceListId) {
		Map<String,String> itemIds = new HashMap<String,String>();
		
		Cursor cursor = database.query("PriceList",allColumns, "priceListId = ?",
	    		new String[]{custPriceListId}, null, null, null,null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			PriceList pl = cursorToPriceList(cursor);
			itemIds.put(pl.getItemId(), pl.getPrice());
			cursor.moveToNext();
		}
		
		cursor.close();

		return itemIds;
	}
	
	/**
	 * Takes the price from the first row with this itemId across all lists. Returns "0" when no
	 * row exists or the stored price is null.
	 */
	public String getPriceForItem(String itemId){
		String price = null;
		Cursor cursor = database.query("PriceList", allColumns, 
				  "itemId = ?", new String[]{itemId}, null, null,
				  null, null);
		if (cursor.moveToFirst()){
			PriceList pl = cursorToPriceList(cursor);
			price = pl.getPrice();
		}
	
		cursor.close();
		if (price == null) price="0";
		
		return price;
	}
	  
}
