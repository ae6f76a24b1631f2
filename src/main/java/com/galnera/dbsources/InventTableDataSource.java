/*
 * Wraps the InventTable SQLite table so callers can add, delete and look up item rows as
 * InventTable objects, filtering by id, name, EAN, group or subgroup. A caller builds the source
 * with a Context, calls open() to get the writable database into the shared field, runs any number
 * of queries, and then calls close(). Every row-reading method turns rows into objects through
 * cursorToItem, which reads columns by position. Many filters treat an id with a dot as a base id
 * plus a suffix and match on either the full id or the part before the first dot.
 */
package com.galnera.dbsources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnera.dbtables.InventTable;
import com.galnera.main.MySQLiteHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventTableDataSource {

	/**
	 * Null until open() runs, so every query method needs open() to have been called first.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private final String tableName = "InventTable";
	/**
	 * cursorToItem reads columns by index, so the order here fixes which setter gets which value:
	 * index 0 is itemId and index 12 is maxDiscount.
	 */
	private String[] allColumns = { "itemId", "itemName", "itemGroup", "itemSubGroup", "baseUnit", "basePrice", "ean", "weight", "itemGroupName", "itemSubGroupName", "store", "picUrl", "maxDiscount" };

	public InventTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts one row and then reads it back by itemId, so the returned object is whatever row the
	 * table holds for that id, not an object built from the arguments.
	 */
	public InventTable createItem(String itemId, String itemName, String itemGroup, String itemSubGroup, String baseUnit, String basePrice, String ean, String weight, String itemGroupName, String itemSubGroupName, String store, String picUrl, String maxDiscount) {
		ContentValues values = new ContentValues();
		values.put("itemId", itemId);
		values.put("itemName", itemName);
		values.put("itemGroup", itemGroup);
		values.put("itemSubGroup", itemSubGroup);
		values.put("baseUnit", baseUnit);
		values.put("basePrice", basePrice);
		values.put("ean", ean);
		values.put("weight", weight);
		values.put("itemGroupName", itemGroupName);
		values.put("itemSubGroupName", itemSubGroupName);
		values.put("store", store);
		values.put("picUrl", picUrl);
		values.put("maxDiscount", maxDiscount);
		database.insert(tableName, null, values);
		// Looked up by itemId rather than by the row id that insert returns, so this method relies
		// on itemId finding the row that was just written.
		Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { itemId }, null, null, null);
		cursor.moveToFirst();
		InventTable newItem = cursorToItem(cursor);
		cursor.close();
		return newItem;
	}

	/**
	 * Returns the rows ordered by itemId, leaving out every row whose id contains a dot, so only
	 * base ids are listed.
	 */
	public List<InventTable> getAllItems() {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, "itemId");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String b = item.getItemId();
			if (!b.contains("."))

			{
				items.add(item);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return items;
	}

	/**
	 * Runs one query per id in the given order and keeps only ids that have a row, so the result
	 * can be shorter than the input and follows its order.
	 */
	public List<InventTable> getItemsFromList(List<String> onHandItems) {
		List<InventTable> items = new ArrayList<InventTable>();

		Iterator<String> it = onHandItems.iterator();
		while (it.hasNext()) {
			String q = it.next();
			Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { q }, null, null, null);
			if (cursor.moveToFirst()) {
				InventTable item = cursorToItem(cursor);
				items.add(item);
			}
			cursor.close();

		}

		return items;
	}

	/**
	 * Runs one lookup per map key and replaces each found item's basePrice with that key's map
	 * value, so the returned prices come from the map and not from the table. The result follows
	 * the map's key iteration order.
	 */
	public List<InventTable> getItemsFromList(Map<String, String> filter) {
		List<InventTable> items = new ArrayList<InventTable>();

		Iterator<String> it = filter.keySet().iterator();

		while (it.hasNext()) {
			String temp = it.next();
			Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { temp }, null, null, null, null);
			if (cursor.moveToFirst()) {
				InventTable item = cursorToItem(cursor);
				item.setBasePrice(filter.get(temp));
				items.add(item);
			}
			cursor.close();
		}

		return items;
	}

	/**
	 * Walks the on-hand ids in order and keeps a found row only when its stored id is also in the
	 * filter list, which gives the intersection of the two lists.
	 */
	public List<InventTable> getItemsFromList(List<String> filter, List<String> onHandItems) {
		List<InventTable> items = new ArrayList<InventTable>();
		Iterator<String> it = onHandItems.iterator();
		while (it.hasNext()) {

			String temp = it.next();
			Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { temp }, null, null, null);
			if (cursor.moveToFirst()) {
				InventTable item = cursorToItem(cursor);
				if (filter.contains(item.getItemId())) {
					items.add(item);
				}
			}
			cursor.close();
		}

		return items;
	}

	/**
	 * For each on-hand id, the filter map is checked against the base id, meaning the part before
	 * the first dot. For example, if on-hand holds "A12.3" and the filter has key "A12": when
	 * "A12.3" is stored, that row is returned, and when it is not, the "A12" row is returned with
	 * its id set to "A12.3".
	 */
	public List<InventTable> getItemsFromList(Map<String, String> filter1, List<String> onHandItems) {
		List<InventTable> items = new ArrayList<InventTable>();
		Iterator<String> it = onHandItems.iterator();
		while (it.hasNext()) {
			String temp = it.next();
			Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { temp }, null, null, null);
			if (cursor.moveToFirst()) {
				String b = temp;
				if (b.contains(".")) {

					// The split uses an escaped dot because String.split takes a regex and a bare
					// "." would match every character.
					b = b.split("\\.")[0];
				}
				if (filter1.containsKey(b)) {
					InventTable item = cursorToItem(cursor);
					items.add(item);
				}
			} else {
				// batch id not stored itself: use the base item and keep the batch id
				String[] t = temp.split("\\.");
				// The cursor from the first query is closed before being reassigned here, so this
				// second cursor is the one that reaches the close below.
				cursor.close();
				cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { t[0] }, null, null, null);
				if (cursor.moveToFirst()) {
					if (filter1.containsKey(t[0])) {

						InventTable item = cursorToItem(cursor);
						item.setItemId(temp);
						items.add(item);
					}

				}

			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Hands the open cursor, sorted by itemName and placed on its first row, to the caller, who
	 * must close it.
	 */
	public Cursor getInventTableCursor() {

		Log.w("InventTableDataSource", "getInventTableCursor");

		Cursor mCursor = database.query(tableName, allColumns, null, null, null, null, "itemName");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Reads by column index, so the cursor must list its columns in allColumns order. The rawQuery
	 * callers select *, so they rely on the table's own column order giving the same positions.
	 */
	private InventTable cursorToItem(Cursor cursor) {
		InventTable item = new InventTable();

		item.setItemId(cursor.getString(0));
		item.setItemName(cursor.getString(1));
		item.setItemGroup(cursor.getString(2));
		item.setItemSubGroup(cursor.getString(3));
		item.setBaseUnit(cursor.getString(4));
		item.setBasePrice(cursor.getString(5));
		item.setEan(cursor.getString(6));
		item.setWeight(cursor.getString(7));
		item.setItemGroupName(cursor.getString(8));
		item.setItemSubGroupName(cursor.getString(9));
		item.setStore(cursor.getString(10));
		item.setPicUrl(cursor.getString(11));
		item.setMaxDiscount(cursor.getString(12));

		return item;
	}

	/**
	 * Case-insensitive substring match on itemName. For example, "mil" matches "Milk 1L". Any % or
	 * _ in the argument acts as a LIKE wildcard.
	 */
	public List<InventTable> getFilteredItemsByName(String category) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) LIKE LOWER(?)", new String[] { "%" + category + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Collects itemGroupName from every row into a HashSet, so duplicates fold into one and the
	 * order is not kept.
	 */
	public Set<String> getAllItemGroups() {
		Set<String> groups = new HashSet<String>();

		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InventTable it = cursorToItem(cursor);
			groups.add(it.getItemGroupName());
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return groups;
	}

	/**
	 * Substring match on itemGroupName that ignores case. Dotted ids are not removed here, unlike
	 * in getAllItems.
	 */
	public List<InventTable> getFilteredItemsByGroup(String category) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemGroupName) LIKE LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + category + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Same group match, but a row is kept only when its full id appears in the on-hand list.
	 */
	public List<InventTable> getFilteredOnHandByGroup(String category, List<String> onHandItems) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemGroupName) LIKE LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + category + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);

			if (onHandItems.contains(item.getItemId())) {
				items.add(item);
			}
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Same group match, but a row is kept only when its full id is a key of the map. A dotted row
	 * is dropped unless the map holds its exact dotted id.
	 */
	public List<InventTable> getFilteredOnHandByGroup(String category, Map<String, String> filter) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemGroupName) LIKE LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + category + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			if (filter.containsKey(item.getItemId())) {
				items.add(item);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;

	}

	/**
	 * Needs two tests to pass: the price list must hold the base id and the on-hand list must hold
	 * the full id. For example, row "A12.3" passes with price key "A12" and on-hand entry "A12.3".
	 */
	public List<InventTable> getFilteredOnHandByGroup(String category, List<String> onHandItems, Map<String, String> priceListItems) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemGroupName) LIKE LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + category + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			// When the id has no dot, split returns the whole id as element 0, so undotted ids are
			// looked up unchanged.
			String itemId = item.getItemId().split("\\.")[0];

			if (priceListItems.containsKey(itemId)) {
				if (onHandItems.contains(item.getItemId())) {
					items.add(item);
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Exact subgroup name match that ignores ASCII case through COLLATE NOCASE, with no wildcards.
	 */
	public List<InventTable> getFilteredItemsBySubGroup(String category) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.rawQuery("Select * from InventTable where itemSubGroupName = ?" + " COLLATE NOCASE", new String[] { String.valueOf(category) });
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * The id must match a row, because the cursor is read right after moveToFirst without checking
	 * its result. With several case-variant matches, the first row returned is used.
	 */
	public InventTable getItemWithId(String id) {

		Cursor cursor = database.rawQuery("Select * from InventTable where itemId = ? COLLATE NOCASE", new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		InventTable item = cursorToItem(cursor);
		cursor.close();
		return item;

	}

	/**
	 * Returns null when no row has this EAN, and the first row returned when several do.
	 */
	public InventTable getItemWithEAN(String EAN) {

		InventTable item = null;
		Cursor cursor = database.rawQuery("Select * from InventTable where ean = ?", new String[] { EAN });
		cursor.moveToFirst();
		if (cursor != null && cursor.moveToFirst()) {

			item = cursorToItem(cursor);
		}
		cursor.close();
		return item;

	}

	/**
	 * Builds one "?" placeholder per EAN, for example "?,?,?" for three codes, so each value is
	 * passed as a bound argument. Rows with dotted ids are left out.
	 */
	public List<InventTable> getItemsWithEAN(HashSet<String> queryInput) {

		List<InventTable> items = new ArrayList<InventTable>();

		String[] itemEANS = (String[]) queryInput.toArray(new String[items.size()]);
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < itemEANS.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		Cursor cursor = database.query(tableName, allColumns, "ean IN (" + placeholders + ")", itemEANS, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String b = item.getItemId();
			if (!b.contains("."))

			{
				items.add(item);
			}
			cursor.moveToNext();
		}

		cursor.close();
		return items;

	}

	/**
	 * Matches on the itemGroup code, not the group name, and leaves out dotted ids.
	 */
	public List<InventTable> getInventTablesForGroup(String category) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "itemGroup = ?", new String[] { category }, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String b = item.getItemId();
			if (!b.contains(".")) {
				items.add(item);
			}

			cursor.moveToNext();

		}
		// make sure to close the cursor
		cursor.close();
		return items;
	}

	public boolean insertItem(InventTable it) {
		ContentValues values = new ContentValues();
		values.put("itemId", it.getItemId());
		values.put("itemName", it.getItemName());
		values.put("itemGroup", it.getItemGroup());
		values.put("itemSubGroup", it.getItemSubGroup());
		values.put("baseUnit", it.getBaseUnit());
		values.put("basePrice", it.getBasePrice());
		values.put("ean", it.getEan());
		values.put("weight", it.getWeight());
		values.put("itemGroupName", it.getItemGroupName());
		values.put("itemSubGroupName", it.getItemSubGroupName());
		values.put("store", it.getStore());
		values.put("picUrl", it.getPicUrl());
		values.put("maxDiscount", it.getMaxDiscount());

		// SQLiteDatabase.insert returns -1 when the row could not be written, and that is the case
		// mapped to false below.
		long id = database.insert(tableName, null, values);

		if (id < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deletes only exact id matches, so deleting "A12" leaves dotted rows such as "A12.3" in
	 * place.
	 */
	public void deleteItemWithId(String id) {

		database.delete(tableName, "itemId = ?", new String[] { id });

	}

	public void deleteAll() {

		database.delete(tableName, null, null);

	}

	/**
	 * Gives the name only when exactly one row has this id, and returns an empty name when there
	 * are none or more than one.
	 */
	public String getItemNameFromId(String id) {
		String name = "";
		Cursor cursor = database.query(tableName, allColumns, "itemId = ?", new String[] { id }, null, null, null);
		cursor.moveToFirst();
		// After moveToFirst, a cursor that is both first and last holds exactly one row. An empty
		// cursor fails isFirst.
		if (cursor.isFirst() && cursor.isLast()) {
			InventTable it = cursorToItem(cursor);
			name = it.getItemName();
		}
		cursor.close();
		return name;
	}

	/**
	 * Returns a blank InventTable, not null, when the name matches zero rows or more than one, so
	 * callers cannot test for null to detect a miss.
	 */
	public InventTable getTableForItem(String itemName) {
		InventTable it = new InventTable();
		Cursor cursor = database.query(tableName, allColumns, "itemName = ?", new String[] { itemName }, null, null, null);
		cursor.moveToFirst();
		if (cursor.isFirst() && cursor.isLast()) {
			it = cursorToItem(cursor);
		}

		cursor.close();
		return it;
	}

	/**
	 * Selects by group in SQL and then compares the subgroup code in Java with equals, so that
	 * comparison is case-sensitive.
	 */
	public List<String> getItemNamesForSubGroup(String itemGroup, String itemSubGroup) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "itemGroup = ?", new String[] { itemGroup }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InventTable it = cursorToItem(cursor);

			if (it.getItemSubGroup().equals(itemSubGroup)) {

				names.add(it.getItemName());
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		return names;

	}

	public List<String> getItemNamesForGroup(String itemGroup) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = database.query(tableName, allColumns, "itemGroup = ?", new String[] { itemGroup }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InventTable it = cursorToItem(cursor);

			names.add(it.getItemName());
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return names;
	}

	/**
	 * COUNT(*) always yields one row, so reading column 0 right after moveToFirst gives the row
	 * count.
	 */
	public boolean isEmpty() {
		boolean isEmpty = false;
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM InventTable", null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				isEmpty = false;
				// here table is non empty
			} else {
				isEmpty = true;
				// Table is empty
			}
		}
		cursor.close();
		return isEmpty;
	}

	/**
	 * Case-insensitive name substring search that keeps only undotted ids.
	 */
	public List<InventTable> getFilteredItemsFromList(String itemName) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) LIKE LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + itemName + "%" }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String b = item.getItemId();
			if (!b.contains(".")) {
				items.add(item);
			}
			cursor.moveToNext();
		}

		cursor.close();
		return items;

	}

	/**
	 * A name match is kept if its id is in the filter or equals the base of any filter entry. For
	 * example, filter ["A12.3"] keeps the stored rows "A12.3" and "A12".
	 */
	public List<InventTable> getFilteredItemsFromList(List<String> filter, String itemName) {

		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : filter) {
			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) Like LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + itemName + "%" }, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);

			if (filter.contains(item.getItemId())) {
				items.add(item);
			} else {
				if (inventory.contains(item.getItemId())) {
					items.add(item);
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Keeps a name match whose full id or base id is a map key, so key "A12" admits both "A12" and
	 * "A12.3".
	 */
	public List<InventTable> getFilteredItemsFromList(Map<String, String> filter, String itemName) {

		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) Like LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + itemName + "%" }, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String[] temp = item.getItemId().split("\\.");
			if (filter.containsKey(item.getItemId())) {
				items.add(item);
			} else {
				if (filter.containsKey(temp[0])) {
					items.add(item);
				}
			}
			cursor.moveToNext();
		}

		cursor.close();

		return items;
	}

	/**
	 * A name match is kept only when its full id is in both the filter list and the on-hand list.
	 */
	public List<InventTable> getFilteredItemsFromList(List<String> filter, List<String> onHandItems, String itemName) {

		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : onHandItems) {
			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) Like LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + itemName + "%" }, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			if (filter.contains(item.getItemId())) {

				if (onHandItems.contains(item.getItemId())) {

					items.add(item);
				}

			}

			cursor.moveToNext();
		}

		cursor.close();

		return items;
	}

	/**
	 * A name match passes when the filter map holds either its base or full id, and when its full
	 * id is on hand or its base id equals the base of some on-hand id. For example, row "A12.5"
	 * with key "A12" and on-hand ["A12.3"] passes through the base comparison.
	 */
	public List<InventTable> getFilteredItemsFromList(Map<String, String> filter, List<String> onHandItems, String itemName) {

		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : onHandItems) {
			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) Like LOWER(?)" + " COLLATE NOCASE", new String[] { "%" + itemName + "%" }, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String[] temp = item.getItemId().split("\\.");
			if (filter.containsKey(temp[0])) {

				if (onHandItems.contains(item.getItemId())) {

					items.add(item);
				} else {
					if (inventory.contains(temp[0])) {
						items.add(item);
					}
				}

			} else {
				if (filter.containsKey(item.getItemId())) {
					if (onHandItems.contains(item.getItemId())) {

						items.add(item);
					} else {
						if (inventory.contains(temp[0])) {
							items.add(item);
						}
					}
				}
			}
			cursor.moveToNext();
		}

		cursor.close();

		return items;
	}

	/**
	 * EAN equality that ignores case, limited to undotted ids.
	 */
	public List<InventTable> getFilteredItemsFromListbyEAN(String itemEAN) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(ean) = LOWER(?)" + " COLLATE NOCASE", new String[] { String.valueOf(itemEAN) }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);

			String b = item.getItemId();
			if (!b.contains("."))

			{
				items.add(item);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * inventory holds the base of each filter entry, so an EAN match passes when its id is in the
	 * filter or is the base of a filter entry.
	 */
	public List<InventTable> getFilteredItemsFromListbyEAN(List<String> filter, String itemEAN) {
		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : filter) {

			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(ean) = LOWER(?)" + " COLLATE NOCASE", new String[] { String.valueOf(itemEAN) }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);

			if (filter.contains(item.getItemId())) {
				items.add(item);
			} else if (inventory.contains(item.getItemId())) {
				items.add(item);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * An EAN match passes when the map holds its full id or its base id.
	 */
	public List<InventTable> getFilteredItemsFromListbyEAN(Map<String, String> filter, String itemEAN) {
		List<InventTable> items = new ArrayList<InventTable>();

		Cursor cursor = database.query(tableName, allColumns, "LOWER(ean) = LOWER(?)" + " COLLATE NOCASE", new String[] { String.valueOf(itemEAN) }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String[] temp = item.getItemId().split("\\.");
			if (filter.containsKey(item.getItemId())) {
				items.add(item);
			} else if (filter.containsKey(temp[0])) {
				items.add(item);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * An EAN match is kept only when its full id is in both the filter and the on-hand list.
	 */
	public List<InventTable> getFilteredItemsFromListbyEAN(List<String> filter, List<String> onHandItems, String itemEAN) {
		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : onHandItems) {

			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(ean) = LOWER(?)" + " COLLATE NOCASE", new String[] { String.valueOf(itemEAN) }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);

			if (filter.contains(item.getItemId())) {

				if (onHandItems.contains(item.getItemId())) {

					items.add(item);
				}

			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Same two-stage test as the map-and-on-hand name search, applied to an EAN match: a filter
	 * key on the full or base id, then an on-hand hit on the full id or on a shared base id.
	 */
	public List<InventTable> getFilteredItemsFromListbyEAN(Map<String, String> filter, List<String> onHandItems, String itemEAN) {
		List<InventTable> items = new ArrayList<InventTable>();
		List<String> inventory = new ArrayList<String>();
		for (String t : onHandItems) {

			inventory.add(t.split("\\.")[0]);
		}
		Cursor cursor = database.query(tableName, allColumns, "LOWER(ean) = LOWER(?)" + " COLLATE NOCASE", new String[] { String.valueOf(itemEAN) }, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			String[] temp = item.getItemId().split("\\.");
			if (filter.containsKey(temp[0])) {

				if (onHandItems.contains(item.getItemId())) {

					items.add(item);
				} else {
					if (inventory.contains(temp[0])) {
						items.add(item);
					}

				}

			} else {
				if (filter.containsKey(item.getItemId())) {
					if (onHandItems.contains(item.getItemId())) {

						items.add(item);
					} else {
						if (inventory.contains(temp[0])) {
							items.add(item);
						}

					}

				}
			}

			cursor.moveToNext();
		}

		cursor.close();
		return items;
	}

	/**
	 * Scans name matches in the order the query returns them and stops at the first dotted id. If
	 * there is none, the last match's id is returned, and if nothing matches, the result is null.
	 */
	public String getItemIdWithBatchInfoFromName(String itemName) {
		String itemId = null;
		Cursor cursor = database.query(tableName, allColumns, "LOWER(itemName) LIKE LOWER(?)", new String[] { "%" + itemName + "%" }, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			InventTable it = cursorToItem(cursor);
			itemId = it.getItemId();

			if (it.getItemId().contains(".")) {
				break;
			}
			cursor.moveToNext();
		}

		// make sure to close the cursor
		cursor.close();

		return itemId;
	}

	/**
	 * Takes the group name from the first row with this group code, or returns null when no row
	 * has it.
	 */
	public String getNameForGroup(String itemGroup) {
		String groupName = null;
		Cursor cursor = database.query(tableName, allColumns, "itemGroup = ?", new String[] { itemGroup }, null, null, null);
		if (cursor.moveToFirst()) {
			InventTable it = cursorToItem(cursor);
			groupName = it.getItemGroupName();

		}
		cursor.close();
		return groupName;
	}

	/**
	 * Reads every row's name into a HashSet, so duplicate names collapse and the itemId ordering
	 * of the query is lost.
	 */
	public Set<String> getAllUniqueItemNames() {
		Set<String> items = new HashSet<String>();
		Cursor cursor = database.query(tableName, allColumns, null, null, null, null, "itemId");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			InventTable item = cursorToItem(cursor);
			items.add(item.getItemName());
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return items;
	}
}
