/*
 * Wraps the PriceTable SQLite table of promotions. Rows go in from separate field values or from a
 * PriceTable object, and come back as PriceTable objects filtered by customer, item and a date
 * window. open() must run before any other method, because every query and insert uses the
 * database field it sets. Reads load every row and filter in Java: custIsRelated and itemIsRelated
 * match a row's type code against the customer or item, and the date checks keep rows whose start
 * and end enclose the requested day.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galnera.dbtables.CustTable;
import com.galnera.dbtables.InventTable;
import com.galnera.dbtables.PriceTable;
import com.galnera.main.MySQLiteHelper;
import com.galnera.utils.DateUT;
import com.galnera.utils.StringUT;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PriceTableDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "PriceTable";
	/**
	 * Column order matters: cursorToPriceTable reads fields by position 0 to 11 in this order, so
	 * adding or moving a column here means changing those indexes too.
	 */
	private String[] allColumns = { "promoNum", "promoType", "promoRank", "promoName",
									"itemType", "itemCode", "custType", "custCode", "startDate",
									"endDate", "percent", "salesPrice" };

	public PriceTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts the row, then re-reads it by promoNum, itemCode and custCode. If several rows share
	 * those three values, the first row in cursor order is returned, which may be an older row
	 * rather than the one just inserted.
	 */
	public PriceTable createPriceTable(String promoNum, String promoType, String promoRank, String promoName, String itemType, String itemCode, String custType, String custCode, String startDate, String endDate, String percent,
			String salesPrice) {
		ContentValues values = new ContentValues();

		values.put("promoNum", promoNum);
		values.put("promoType", promoType);
		values.put("promoRank", promoRank);
		values.put("promoName", promoName);
		values.put("itemType", itemType);
		values.put("itemCode", itemCode);
		values.put("custType", custType);
		values.put("custCode", custCode);
		values.put("startDate", startDate);
		values.put("endDate", endDate);
		values.put("percent", percent);
		values.put("salesPrice", salesPrice);

		database.insert(tableName, null, values);

		Cursor cursor = database.query(tableName, allColumns, "promoNum = ? AND itemCode = ? AND custCode = ?", new String[] { promoNum, itemCode, custCode }, null, null, null);
		cursor.moveToFirst();
		PriceTable newPriceTable = cursorToPriceTable(cursor);
		cursor.close();
		return newPriceTable;
	}

	/**
	 * Reads every field as a string by index, so it relies on the cursor having been queried with
	 * allColumns.
	 */
	private PriceTable cursorToPriceTable(Cursor cursor) {
		PriceTable priceTable = new PriceTable();
		priceTable.setPromoNum(cursor.getString(0));
		priceTable.setPromoType(cursor.getString(1));
		priceTable.setPromoRank(cursor.getString(2));
		priceTable.setPromoName(cursor.getString(3));
		priceTable.setItemType(cursor.getString(4));
		priceTable.setItemCode(cursor.getString(5));
		priceTable.setCustType(cursor.getString(6));
		priceTable.setCustCode(cursor.getString(7));
		priceTable.setStartDate(cursor.getString(8));
		priceTable.setEndDate(cursor.getString(9));
		priceTable.setPercent(cursor.getString(10));
		priceTable.setSalesPrice(cursor.getString(11));

		return priceTable;
	}

	/**
	 * A start or end date that StringUT.validate rejects is replaced by DateUT.getToday(). A row
	 * with no dates at all therefore counts as active on the current day only.
	 */
	private void addPriceTableToList(List<PriceTable> pt, PriceTable tab, int pDay, int pMonth, int pYear) {

		String startDate = tab.getStartDate();
		String endDate = tab.getEndDate();

		if (!StringUT.validate(startDate)) {
			startDate = DateUT.getToday();
		}

		if (!StringUT.validate(endDate)) {
			endDate = DateUT.getToday();
		}

		Date startDateDate = DateUT.convertToDate(DateUT.formatDate(startDate));
		Date endDateDate = DateUT.convertToDate(DateUT.formatDate(endDate));
		// The month arrives zero-based and is shifted before the string is built. For example,
		// pDay 5 and pMonth 2 give "5.3." followed by the year.
		Date todayDate = DateUT.convertToDate(String.valueOf(pDay + "." + (pMonth + 1) + "." + pYear));

		// Both ends are inclusive. Date.equals compares exact milliseconds, so a match on the
		// boundary day depends on convertToDate giving both dates the same time of day.
		if ( (todayDate.after(startDateDate) || todayDate.equals(startDateDate)) && (todayDate.before(endDateDate) || todayDate.equals(endDateDate)) ) {
			pt.add(tab);
		}
	}

	/**
	 * Returns every promotion, of any type, customer or item, that is active on the given day. The
	 * list keeps cursor order and is empty when nothing matches.
	 */
	public List<PriceTable> getAllCurrentPromos(int pDay, int pMonth, int pYear) {

		List<PriceTable> promos = new ArrayList<PriceTable>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable pt = cursorToPriceTable(cursor);
			addPriceTableToList(promos, pt, pDay, pMonth, pYear);
			cursor.moveToNext();
		}

		cursor.close();
		return promos;
	}

	/**
	 * Only rows whose promoType is "1" and that match both the customer and the item are
	 * considered. Among those that qualify, the last one in cursor order wins. When none qualify,
	 * a fresh empty PriceTable is returned, not null.
	 */
	public PriceTable getPromotions1(CustTable ct, InventTable it, int pDay, int pMonth, int pYear) {

		PriceTable promo = new PriceTable();

		Cursor cursor = database.query(tableName, allColumns, "promoType = '1'", null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable pt = cursorToPriceTable(cursor);

			if ( (custIsRelated(pt, ct) == true) && (itemIsRelated(pt, it) == true) ) {
				String startDate = pt.getStartDate();
				String endDate = pt.getEndDate();

				// With both dates valid, the date window decides. A row with an invalid end date
				// is taken whatever its start date is. A row with a valid end but an invalid start
				// matches neither branch and is skipped.
				if (StringUT.validate(startDate) && StringUT.validate(endDate)) {

					Date startDateDate = DateUT.convertToDate(DateUT.formatDate(startDate));
					Date endDateDate = DateUT.convertToDate(DateUT.formatDate(endDate));
					Date todayDate = DateUT.convertToDate(String.valueOf(pDay + "." + (pMonth + 1) + "." + pYear));

					if ( (todayDate.after(startDateDate) || todayDate.equals(startDateDate)) && (todayDate.before(endDateDate) || todayDate.equals(endDateDate)) ) {
						promo = pt;
					}
				} else if (!StringUT.validate(endDate)) {
					promo = pt;
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		return promo;
	}

	/**
	 * Type "1" compares custCode with the customer's group and "2" compares it with the customer
	 * number. Any other type code, or a code that does not match, gives false.
	 */
	private boolean custIsRelated(PriceTable pt, CustTable ct) {
		if (pt.getCustType().equals("0")) { // all customers
			return true;
		} else if (pt.getCustType().equals("1")) { // by custGroup
			if (pt.getCustCode().equals(ct.getCustGroup()))
				return true;
		} else if (pt.getCustType().equals("2")) { // by specific customer
			if (pt.getCustCode().equals(ct.getNum()))
				return true;
		}
		return false;
	}

	/**
	 * The same scheme as custIsRelated, applied to items: "1" compares itemCode with the item
	 * group and "2" compares it with the item id. Any other type code gives false.
	 */
	private boolean itemIsRelated(PriceTable pt, InventTable it) {
		if (pt.getItemType().equals("0")) { // all products
			return true;
		} else if (pt.getItemType().equals("1")) { // by itemGroup
			if (pt.getItemCode().equals(it.getItemGroup()))
				return true;
		} else if (pt.getItemType().equals("2")) { // by specific item
			if (pt.getItemCode().equals(it.getItemId()))
				return true;
		}
		return false;
	}

	public PriceTable getPromotions2(CustTable ct, InventTable it, int pDay, int pMonth, int pYear) {
		return null;
	}

	/**
	 * Collects the names of promotions active on the given day, using the same today-substitution
	 * rule as addPriceTableToList. The HashSet collapses rows that share a name and keeps no
	 * order.
	 */
	public Set<String> getUniquePromos(int pDay, int pMonth, int pYear) {

		Set<String> promos = new HashSet<String>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable pt = cursorToPriceTable(cursor);

			String startDate = pt.getStartDate();
			String endDate = pt.getEndDate();

			if (!StringUT.validate(startDate)) {
				startDate = DateUT.getToday();
			}

			if (!StringUT.validate(endDate)) {
				endDate = DateUT.getToday();
			}

			Date startDateDate = DateUT.convertToDate(DateUT.formatDate(startDate));
			Date endDateDate = DateUT.convertToDate(DateUT.formatDate(endDate));
			Date todayDate = DateUT.convertToDate(String.valueOf(pDay + "." + (pMonth + 1) + "." + pYear));

			if ( (todayDate.after(startDateDate) || todayDate.equals(startDateDate)) && (todayDate.before(endDateDate) || todayDate.equals(endDateDate)) ) {
				promos.add(pt.getPromoName());
			}
			cursor.moveToNext();
		}

		cursor.close();

		return promos;
	}

	/**
	 * First filters by customer, then by date through addPriceTableToList. The result stays in
	 * cursor order.
	 */
	public List<PriceTable> getClientSortedPromos(CustTable ct, int pDay, int pMonth, int pYear) {

		List<PriceTable> list = new ArrayList<PriceTable>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable tab = cursorToPriceTable(cursor);

			if (custIsRelated(tab, ct)) {
				addPriceTableToList(list, tab, pDay, pMonth, pYear);
			}

			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * The item-side twin of getClientSortedPromos: rows must match the item and be active on the
	 * given day.
	 */
	public List<PriceTable> getItemSortedPromos(InventTable it, int pDay, int pMonth, int pYear) {

		List<PriceTable> list = new ArrayList<PriceTable>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable tab = cursorToPriceTable(cursor);

			if (itemIsRelated(tab, it)) {
				addPriceTableToList(list, tab, pDay, pMonth, pYear);
			}

			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}
	
	public void deleteAll() {
		database.delete(tableName, null, null);
	}

	/**
	 * Success is judged only by the insert result, since SQLiteDatabase.insert returns -1 on
	 * error. The query that follows reads no data.
	 */
	public boolean insert(PriceTable promo) {
		ContentValues values = new ContentValues();

		values.put("promoNum", promo.getPromoNum());
		values.put("promoType", promo.getPromoType());
		values.put("promoRank", promo.getPromoRank());
		values.put("promoName", promo.getPromoName());
		values.put("itemType", promo.getItemType());
		values.put("itemCode", promo.getItemCode());
		values.put("custType", promo.getCustType());
		values.put("custCode", promo.getCustCode());
		values.put("startDate", promo.getStartDate());
		values.put("endDate", promo.getEndDate());
		values.put("percent", promo.getPercent());
		values.put("salesPrice", promo.getSalesPrice());

		long rowId = database.insert(tableName, null, values);

		Cursor cursor = database.query(tableName, allColumns, "promoNum = ?", new String[] { promo.getPromoNum() }, null, null, null);
		cursor.moveToFirst();
		cursor.close();
		return rowId != -1;
	}

	/**
	 * Matches the name exactly and returns all such rows in cursor order, or an empty list when
	 * there are none.
	 */
	public List<PriceTable> getPromoFromName(String promoName) {
		List<PriceTable> promo = new ArrayList<PriceTable>();
		Cursor cursor = database.query(tableName, allColumns, "promoName = ?", new String[] { promoName }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PriceTable pt = cursorToPriceTable(cursor);

			promo.add(pt);
			cursor.moveToNext();
		}

		cursor.close();

		return promo;
	}

	/**
	 * True when the table holds at least one row. The cursor is closed on both paths.
	 */
	public boolean checkPromosExist() {
		boolean bln = false;
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			bln = true;
			cursor.close();
		} else {
			cursor.close();
		}
		return bln;
	}
}
