/*
 * Reads, writes and totals rows of the SalesLine table, where each row is one line of a sale keyed
 * by salesId. open() must be called first, because it sets the database field that every other
 * method shares, and close() closes the helper. Queries select allColumns, and cursorToSaleLine
 * maps each row by position into a SalesLineTable. Quantities and amounts are stored as strings.
 * The summing methods turn commas into dots before parsing and treat values of -1 or less apart
 * from the rest, and several results come back as text through NumberUT.formatPrice.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.SalesLineTable;
import com.galnera.main.MySQLiteHelper;
import com.galnera.utils.NumberUT;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SalesLineTableDataSource {

	// Database fields
	private final String tableName = "SalesLine";
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order of this array is what cursorToSaleLine reads by index, from 0 for id to 15 for
	 * isExported, so adding or moving a column means changing both places.
	 */
	private String[] allColumns = { "id",
									"salesId",
									"itemId",
									"itemName",
									"store",
									"qty",
									"salesPrice",
									"percent1",
									"percent2",
									"lineAmount",
									"tax",
									"totalLineAmount",
									"promoId1",
									"promoId2",
									"inventTransId",
									"isExported"
									};

	public SalesLineTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Every value is passed as a string. Lines are later parsed with commas changed to dots, so a
	 * quantity such as "2,5" is read as 2.5.
	 */
	public SalesLineTable createSaleLine(String salesId, String itemId, String itemName, String store, String qty, String salesPrice,
			String percent1, String percent2, String lineAmount, String tax, String totalLineAmount, String promoId1, String promoId2, String inventTransId,
			String isExported) {
		ContentValues values = new ContentValues();
		values.put("salesId", salesId);
		values.put("itemId", itemId);
		values.put("itemName", itemName);
		values.put("store", store);
		values.put("qty", qty);
		values.put("salesPrice", salesPrice);
		values.put("percent1", percent1);
		values.put("percent2", percent2);
		values.put("lineAmount", lineAmount);
		values.put("tax", tax);
		values.put("totalLineAmount", totalLineAmount);
		values.put("promoId1", promoId1);
		values.put("promoId2", promoId2);
		values.put("inventTransId", inventTransId);
		values.put("isExported", isExported);
		
		
		// If insert fails, it returns -1, the query finds no row, and reading the empty cursor
		// throws.
		long rowId = database.insert(tableName, null, values);
		
		// Reads back the inserted row by its row id.
		Cursor cursor = database.query(tableName, 
				allColumns, "rowid = ?", new String[]{String.valueOf(rowId)}, null, null, null);
		
		cursor.moveToFirst();
		SalesLineTable newSaleLine = cursorToSaleLine(cursor);
		cursor.close();
		return newSaleLine;
	}

	/**
	 * The id comes from the object itself, so the caller chooses the key. The method returns false
	 * only when insert reports -1.
	 */
	public boolean insert(SalesLineTable slt){
		ContentValues values = new ContentValues();
		values.put("id", slt.getId());
		values.put("salesId", slt.getSalesId());
		values.put("itemId", slt.getItemId()); 
		values.put("itemName", slt.getItemName());
		values.put("store", slt.getStore());
		values.put("Qty", slt.getQty());
		values.put("salesPrice", slt.getSalesPrice());
		values.put("percent1", slt.getPercent1());
		values.put("percent2", slt.getPercent2());
		values.put("lineAmount", slt.getLineAmount());
		values.put("tax", slt.getTax());
		values.put("totalLineAmount", slt.getTotalLineAmount());
		values.put("promoId1", slt.getPromoId1());
		values.put("promoId2", slt.getPromoId2());
		values.put("inventTransId", slt.getInventTransId());
		values.put("isExported", slt.getIsExported());
		
		return database.insert(tableName, null, values) > -1;
	}
	
	/**
	 * Returns a line only when the sale has exactly one. With no rows, moveToFirst fails and
	 * isFirst is false, and with two or more rows isLast is false, so both cases return null.
	 */
	public SalesLineTable getSalesLineTableFromSalesId(String salesId){
		SalesLineTable sales = new SalesLineTable();
		
		Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[]{salesId}, null, null, null);
		cursor.moveToFirst();
		if(cursor.isFirst() && cursor.isLast()){
			sales = cursorToSaleLine(cursor);
		}
		else {
			sales = null;
		}
		cursor.close();
		return sales;
	}
	
	/**
	 * Each matching row is read and then deleted by its own id. The count is the number of rows
	 * the query found for the sale.
	 */
	public int deleteLinesWithSaleId(String saleId){
		int count = 0;
		Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable slt = cursorToSaleLine(cursor);
			database.delete(tableName, "id=?", new String[]{String.valueOf(slt.getId())});
			count++;
			cursor.moveToNext();
		}
		cursor.close();
		return count;
	}
	
	public int deleteSaleNoSalesId(){
		return 0;
	}
	
	public void deleteLineWithId(int id) {		
		String strId = String.valueOf(id);
		database.delete(tableName, "id = ?", new String[]{strId});
		
		
	}	
	
	/**
	 * Matches itemId in the whole table, so lines for that item are removed from every sale, not
	 * only one.
	 */
	public void deleteLineWithItemID(String ItemID) {		
		database.delete(tableName, "itemId = ?", new String[]{ItemID});
		
		
	}	

	/**
	 * Returns every row, ordered by itemName and placed on the first row. The caller owns the
	 * cursor and must close it.
	 */
	public Cursor getSalesLineTableCursor() {
		Log.w("SalesLineTableDataSource", "getSalesLineTableCursor");
		Cursor mCursor = database.query(tableName, allColumns, null, null,
				null, null, "itemName");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Assumes the cursor is on a valid row with the allColumns layout. Each column from 1 on is
	 * read as a string, whatever type it is stored as.
	 */
	private SalesLineTable cursorToSaleLine(Cursor cursor) {
		SalesLineTable saleLine = new SalesLineTable();
		saleLine.setId(cursor.getInt(0));
		saleLine.setSalesId(cursor.getString(1));
		saleLine.setItemId(cursor.getString(2));
		saleLine.setItemName(cursor.getString(3));
		saleLine.setStore(cursor.getString(4));
		saleLine.setQty(cursor.getString(5));
		saleLine.setSalesPrice(cursor.getString(6));
		saleLine.setPercent1(cursor.getString(7));
		saleLine.setPercent2(cursor.getString(8));
		saleLine.setLineAmount(cursor.getString(9));
		saleLine.setTax(cursor.getString(10));
		saleLine.setTotalLineAmount(cursor.getString(11));
		saleLine.setPromoId1(cursor.getString(12));
		saleLine.setPromoId2(cursor.getString(13));
		saleLine.setInventTransId(cursor.getString(14));
		saleLine.setIsExported(cursor.getString(15));
		return saleLine;
	}

	public List<SalesLineTable> getAllItemsWithSalesId(String saleId) {
		List<SalesLineTable> items = new ArrayList<SalesLineTable>();
		Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SalesLineTable item = cursorToSaleLine(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();

		return items;
	}

	public boolean saleLinesExist(String value) {
		
		boolean result = false;
		
		// True when the sale with this salesId has at least one line.
		String count = "SELECT COUNT(*) FROM SalesLine WHERE salesId = ?";
		Cursor mcursor = database.rawQuery(count, new String[] { value });

		if (mcursor.moveToFirst() && mcursor.getInt(0) > 0) {
			mcursor.close();
			
			result = true;
			
		} else {
			mcursor.close();
		}

		return result;
	}

	public int getRowCountForId(String salesId) {
		// Returns the number of lines for the given salesId.
		String count2 = "SELECT COUNT(*) FROM SalesLine WHERE salesId = ?";
		Cursor mcursor2 = database.rawQuery(count2, new String[] { salesId });

		int icount2 = mcursor2.moveToFirst() ? mcursor2.getInt(0) : 0;
		mcursor2.close();

		return icount2;
	}
	
	/**
	 * All columns are written, including id, and the row is matched on that same id, so the id
	 * itself never changes here.
	 */
	public boolean update(SalesLineTable slt){
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("id", slt.getId());
		values.put("salesId", slt.getSalesId());
		values.put("itemId", slt.getItemId());
		values.put("itemName", slt.getItemName());
		values.put("store", slt.getStore());
		values.put("Qty", slt.getQty());
		values.put("salesPrice", slt.getSalesPrice());
		values.put("percent1", slt.getPercent1());
		values.put("percent2", slt.getPercent2());
		values.put("lineAmount", slt.getLineAmount());
		values.put("tax", slt.getTax());
		values.put("totalLineAmount", slt.getTotalLineAmount());
		values.put("promoId1", slt.getPromoId1());
		values.put("promoId2", slt.getPromoId2());
		values.put("inventTransId", slt.getInventTransId());
		values.put("isExported", slt.getIsExported());
		// update returns the number of rows changed, so true only when a row was changed.
		if (database.update(tableName, values, "id = ?",
				new String[] { String.valueOf(slt.getId()) }) > 0) {
			result = true;
		}

		return result;

	}

	/**
	 * Changes the quantity on every line that matches both the item and the sale. It returns true
	 * if at least one row changed.
	 */
	public boolean updateQty(String qty, String itemId, String SaleID) {

		ContentValues values = new ContentValues();

		values.put("Qty", qty);

		return database.update(tableName, values, "itemId = ? and salesId = ?",
				new String[]{itemId, SaleID}) > 0;

	}
	
	/**
	 * Adds each lineAmount for the sale. A value above -1 is always added, while a value of -1 or
	 * less is added only when docTypeCode is "1". For example, "10,00" and "-5" give 10 for code
	 * "0" and 5 for code "1". A value between -1 and 0, such as -0.5, counts as above -1. A null
	 * or non-numeric amount throws.
	 */
	public double getLineAmountSum(String saleId, String docTypeCode) {
		double total = 0;
		
		Cursor cursor = database.query(tableName,
				new String[]{"lineAmount"}, "salesId = ?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String am = cursor.getString(0).replaceAll("\\,", ".");
			double val = Double.parseDouble(am);
			if(val > -1){
				total += val;
			}
			else {
				if(docTypeCode.equals("1")){
					total += val;
				}
			}
			
			cursor.moveToNext();
		}
		cursor.close();
		return total;
	}

	/**
	 * Uses the same rule as getLineAmountSum, applied to totalLineAmount: values of -1 or less
	 * count only when docTypeCode is "1".
	 */
	public double getTotalLineAmountSum(String saleId, String docTypeCode){
		double total = 0;
		Cursor cursor = database.query(tableName,
				new String[]{"totalLineAmount"}, "salesId = ?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String am = cursor.getString(0).replaceAll("\\,", ".");
			double val = Double.parseDouble(am);
			if(val > -1){
				total += val;
			}
			else {
				if(docTypeCode.equals("1")){
					total += val;
				}
			}
			
			cursor.moveToNext();
		}
		cursor.close();
		return total;
	}

	/**
	 * Applies the same sum across several sales and returns the total as text from
	 * NumberUT.formatPrice. An empty list formats 0.
	 */
	public String getTotalLineAmountSum(List<String> salesToday, String docTypeCode) {
		double total = 0;
		for(String salesId: salesToday){
		Cursor cursor = database.query(tableName,
				new String[]{"totalLineAmount"}, "salesId=?", new String[]{salesId}, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String am = cursor.getString(0).replaceAll("\\,", ".");
				double val = Double.parseDouble(am);
				if(val > -1){
					total += val;
				}
				else {
					if(docTypeCode.equals("1")){
						total += val;
					}
				}
			cursor.moveToNext();
			}
			cursor.close();
		}		
		return NumberUT.formatPrice(total, false);
	}	

	/**
	 * Totals totalLineAmount for the item across every sale in the table. Values of -1 or less are
	 * always left out, whatever the document type.
	 */
	public String getSumAllSalesForItemId(String itemId){
		double total = 0;
		Cursor cursor = database.query(tableName, allColumns, "itemId=?", new String[]{itemId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable tab = cursorToSaleLine(cursor);
			double val = Double.parseDouble(tab.getTotalLineAmount().replaceAll("\\,", "."));
			if(val > -1){
				total += val;
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return NumberUT.formatPrice(total, false);
	}	
	
	/**
	 * For each distinct item name in the given sales, the first row in the whole table with that
	 * name serves as a template. Its qty, lineAmount and totalLineAmount are then replaced by the
	 * sums over the given sales for that row's itemId. Values 0, 1 and 2 of the sums array map to
	 * those three fields. The HashSet decides the final order, so it need not follow the query
	 * order.
	 */
	public List<SalesLineTable> getItemsFromMultipleSaleIds(List<String> saleIds){
		Set<SalesLineTable> saleLines = new HashSet<SalesLineTable>();
		
		Set<String> groupedItems = getDistinctItemsForSaleIds(saleIds);
		for(String s: groupedItems){
			Cursor cursor = database.query(tableName, allColumns, "itemName=?", new String[]{s}, null, null, null);
			cursor.moveToFirst();
			if(!cursor.isAfterLast()){
				SalesLineTable line = cursorToSaleLine(cursor);
				String[] values = getItemSumOfLinesForSaleIds(saleIds, line.getItemId());
				line.setQty(values[0]);
				line.setLineAmount(values[1]);
				line.setTotalLineAmount(values[2]);
				saleLines.add(line);
			}
			cursor.close();
		}
		
		return new ArrayList<SalesLineTable>(saleLines);
	}
	
	/**
	 * Gathers item names from every line of the given sales, with duplicates merged by the set.
	 */
	private Set<String> getDistinctItemsForSaleIds(List<String> saleIds){
		Set<String> names = new HashSet<String>();
		String[] buffer = new String[saleIds.size()];
		String[] saleIdArray = saleIds.toArray(buffer);
		for(String s: saleIdArray){
			Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{s}, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String name = this.cursorToSaleLine(cursor).getItemName();
				names.add(name);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return names;
	}
	
	/**
	 * Sums only the lines whose itemId matches. It returns the quantity as a plain String.valueOf,
	 * for example 3.5 from "2,5" and "1", and the two amounts through NumberUT.formatPrice.
	 */
	private String[] getItemSumOfLinesForSaleIds(List<String> saleIds, String itemId){
		double qty = 0, amount = 0, totalAmount = 0;
		for(String s: saleIds){
			Cursor cursor = database.query(tableName, allColumns, "salesId = ?", new String[]{s}, null, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				SalesLineTable sale = cursorToSaleLine(cursor);
				if(sale.getItemId().equals(itemId)){
					qty += Double.parseDouble(sale.getQty().replaceAll("\\,", "."));
					amount += Double.parseDouble(sale.getLineAmount().replaceAll("\\,", "."));
					totalAmount += Double.parseDouble(sale.getTotalLineAmount().replaceAll("\\,", "."));
					cursor.moveToNext();
				}
				else {
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	
		return new String[]{String.valueOf(qty),
				NumberUT.formatPrice(amount, false),
				NumberUT.formatPrice(totalAmount, false)};
	}
	
	/**
	 * Lines with a quantity of -1 or less are left out. A null or non-numeric quantity throws.
	 */
	public List<SalesLineTable> getAllSaleLines(){
		List<SalesLineTable> saleLines = new ArrayList<SalesLineTable>();
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable line = cursorToSaleLine(cursor);
			String qty = line.getQty().replaceAll("\\,", ".");
			if(Double.parseDouble(qty) > -1)
				saleLines.add(line);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return saleLines;
	}

	/**
	 * True when at least one line was found and deleted across all the given sales, and false for
	 * an empty list.
	 */
	public boolean deleteLinesForSale(List<String> delSales) {
		int delLines = 0;
		
		for(String saleId : delSales){
			Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{saleId}, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				SalesLineTable slt = cursorToSaleLine(cursor);
				database.delete(tableName, "id=?", new String[]{String.valueOf(slt.getId())});
				delLines++;
				cursor.moveToNext();
			}
			cursor.close();
		}
		return delLines > 0;
	}

	/**
	 * Counts rows by stepping through the cursor and returns the count as text, for example "0"
	 * for a sale with no lines.
	 */
	public String getNumberOfLinesForSale(String saleId) {
		int lines = 0;
		Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			lines++;
			cursor.moveToNext();
		}
		String ln = String.valueOf(lines);
		cursor.close();
		return ln;	
	}

	public List<SalesLineTable> getAllNotExportedSaleLines() {
		List<SalesLineTable> saleLines = new ArrayList<SalesLineTable>();
		// In SQL a NULL isExported makes this condition NULL rather than true, so rows with no
		// value are not returned either.
		Cursor cursor = database.query(tableName, allColumns, "isExported != ?", new String[]{"1"}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable line = cursorToSaleLine(cursor);
			saleLines.add(line);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return saleLines;
	}
	
	/**
	 * Adds the quantities of every line for this item in the sale, so lines "2,5" and "1" give
	 * "3.5". A sale without the item gives "0.0".
	 */
	public String getQtyForItem(String saleId, String itemId){
		double q = 0;
		
		DecimalFormat formatter = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMinimumIntegerDigits(2);
		
		Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable slt = cursorToSaleLine(cursor);
			if(slt.getItemId().equals(itemId)){
				String quant = slt.getQty().replaceAll("\\,", ".");
				q += Double.valueOf(quant);
			}
			cursor.moveToNext();
		}
		String qty = String.valueOf(q);
		cursor.close();
		
		return qty;
	}
	
	/**
	 * If several lines match, the last one wins. If none match, the result is an empty new
	 * SalesLineTable, not null.
	 */
	public SalesLineTable getTableForItem(String saleId, String itemId){
		SalesLineTable slt = new SalesLineTable();
		Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{saleId}, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SalesLineTable tab = cursorToSaleLine(cursor);
			if(tab.getItemId().equals(itemId)){
				slt = tab;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return slt;
	}

	/**
	 * Lines are returned grouped in the order of the given sale ids.
	 */
	public List<SalesLineTable> getAllLinesForSalesIds(List<String> saleIdsForDay) {
		List<SalesLineTable> salesLines = new ArrayList<SalesLineTable>();
		
		for(String saleId: saleIdsForDay){
			Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{saleId}, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				SalesLineTable slt = cursorToSaleLine(cursor);
				salesLines.add(slt);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return salesLines;
	}

	public boolean linesWithSalesIdExist(String salesId) {
		
		Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{salesId}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}
	
	/**
	 * Collects the row ids of all lines in the given sales as strings, following the order of the
	 * sale ids.
	 */
	public List<String> getIdsForSales(List<String> salesIds){
		List<String> saleLineIds = new ArrayList<String>();
		
		for(String salesId: salesIds){
			Cursor cursor = database.query(tableName, allColumns, "salesId=?", new String[]{salesId}, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				SalesLineTable slt = cursorToSaleLine(cursor);
				saleLineIds.add(String.valueOf(slt.getId()));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return saleLineIds;
	}
}
